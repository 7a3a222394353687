package cz.dorvezo.softphone.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.app.Application;

/**
 * Service that notifies the application when its task is removed (e.g. when closing the application
 * from the "Recent Apps").
 */
public class ExitService extends Service
{
	/**
	 * The system calls this when the user removes the app's task, for example by swiping it out of
	 * Recent Apps.
	 */
	@Override
	public void onTaskRemoved(@NonNull Intent rootIntent)
	{
		Application.instance().onTaskRemoved();
	}

	@Override
	@Nullable
	public IBinder onBind(@NonNull Intent intent)
	{
		// Binding is not supported; this service exists only to receive onTaskRemoved.
		return null;
	}
}
