package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import cz.dorvezo.app.Activity;
import cz.dorvezo.libsoftphone.event.CallEvent;

/**
 * The screen of a call.
 */
public class CallActivity extends Activity
{
	public static final String EXTRA_EVENT_ID = "eventId";

	public static void startCallActivity(@NonNull Context context, @NonNull CallEvent event)
	{
		Intent intent = new Intent(context, CallActivity.class)
				.setAction(Intent.ACTION_MAIN)
				.putExtra(EXTRA_EVENT_ID, event.getEventId())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
