/*
 * Starts the application after the phone boots, but only when the REBOOT_START flag in
 * BOOT_RECEIVER_PREFERENCES is true. Any other action is logged and dropped.
 */
package cz.dorvezo.softphone.content.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;

public class BootReceiver extends BroadcastReceiver
{
	public static final String BOOT_RECEIVER_PREFERENCES = "BOOT_RECEIVER_PREFERENCES";
	public static final String REBOOT_START = "rebootStart";

	private static final Log LOG = new Log(BootReceiver.class);
	
	@Override
	public void onReceive(@NonNull Context context, @NonNull Intent intent)
	{
		if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
		{
			LOG.error("Received wrong intent: %s", intent);
			return;
		}
		
		//
		// Check whether user requested start at the start of the phone
		//
		final SharedPreferences sharedPreferences = context.getSharedPreferences(BOOT_RECEIVER_PREFERENCES, Context.MODE_PRIVATE);
		
		// A missing flag counts as false, so boot start stays off until the flag has been saved as
		// true.
		if (!sharedPreferences.getBoolean(REBOOT_START, false))
		{
			return;
		}
		
		Application.start();
	}
}
