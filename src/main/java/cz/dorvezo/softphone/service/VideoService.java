package cz.dorvezo.softphone.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

/**
 * Keeps the app running while a video call goes on; stopped when the call ends.
 */
public class VideoService extends Service
{
	@Nullable
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
