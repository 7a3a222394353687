/*
 * Reacts to a phone-state broadcast. Once the cellular line goes off hook, it walks every
 * conference the engine lists and holds each call in it that is established.
 */
package cz.dorvezo.softphone.content.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;

/**
 * Puts the app's established calls on hold when a cellular call is taken.
 */
public class IncomingGsmCallReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(@NonNull Context context, @NonNull Intent intent)
	{
		// Ringing and idle states return at once. Only the off-hook state, which the line reaches
		// while a cellular call is active, holds the app's calls.
		if (!TelephonyManager.EXTRA_STATE_OFFHOOK.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE)))
			return;
		for (String conference : Instance.Calls.Conferences.list())
			for (CallEvent event : Instance.Calls.Conferences.getCalls(conference))
				if (Instance.Calls.getState(event) == Call.State.Established)
					Instance.Calls.setHeld(event, true);
	}
}
