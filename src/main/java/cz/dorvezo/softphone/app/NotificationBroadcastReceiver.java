/*
 * Turns a notification action broadcast into engine calls, with the action string choosing the
 * case. The call is looked up from the extra "eventId" before the switch, with -1 when the extra
 * is absent. The answer and decline cases do nothing when no call is found. Both message cases end
 * by cancelling the message notification.
 */
package cz.dorvezo.softphone.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import java.util.ArrayList;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.CallUtil;

/**
 * Does what the buttons of the app's notifications ask: answer, decline or hang up a call (extra
 * "eventId"), mark conversations read (extra "streamKey"), reply to one, exit the app.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver
{
	private static final Log LOG = new Log(NotificationBroadcastReceiver.class);

	@Override
	public void onReceive(@NonNull Context context, @NonNull Intent intent)
	{
		// String.valueOf turns a missing action into "null", which reaches the default case and is
		// logged; a switch on a null string would throw.
		String action = String.valueOf(intent.getAction());
		CallEvent call = CallUtil.getCallById(intent.getLongExtra("eventId", -1));
		switch (action)
		{
			case "cz.dorvezo.gui.ACTION_EXIT_APP_REQUEST":
				Application.terminator.execute();
				break;
			case "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL":
			case "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL_VIDEO":
				if (call != null)
				{
					// The _VIDEO variants also ask for video; the call screen opens after
					// answering.
					Instance.Calls.answerIncoming(call, new Call.DesiredMedia(true, action.endsWith("_VIDEO")));
					CallActivity.startCallActivity(context, call);
				}
				break;
			case "cz.dorvezo.gui.ACTION_DECLINE_INCOMING_CALL":
				if (call != null)
					Instance.Calls.hangUp(call);
				break;
			case "cz.dorvezo.gui.ACTION_HANG_UP_ONGOING_CALL":
				// Hanging up ends every call of every conference, so the looked-up call is not
				// used here.
				for (String conference : Instance.Calls.Conferences.list())
					for (CallEvent event : Instance.Calls.Conferences.getCalls(conference))
						Instance.Calls.hangUp(event);
				break;
			case "cz.dorvezo.gui.ACTION_MESSAGE_MARK_AS_READ":
				ArrayList<String> keys = intent.getStringArrayListExtra("streamKey");
				// A missing list counts as empty. Each stream that loads is marked seen now and
				// saved, and streams that fail to load are skipped.
				for (String key : keys != null ? keys : new ArrayList<String>())
				{
					EventStream stream = EventStream.load(key);
					if (stream != null)
					{
						stream.setLastSeenNow();
						stream.save();
					}
				}
				SoftphoneApplication.instance().cancelMessageNotification();
				break;
			case "cz.dorvezo.gui.ACTION_MESSAGE_REPLY":
				Bundle input = RemoteInput.getResultsFromIntent(intent);
				CharSequence reply = input == null ? null : input.getCharSequence("cz.dorvezo.gui.EXTRA_MESSAGE_REPLY_TEXT");
				// A missing key becomes "null" before loading. The reply is sent only when a
				// stream loaded and the text is not empty, and sending it also marks the stream
				// read.
				EventStream replyStream = EventStream.load(String.valueOf(intent.getStringExtra("streamKey")));
				if (replyStream != null && !TextUtils.isEmpty(reply))
				{
					Instance.Events.sendMessage(replyStream, reply.toString());
					replyStream.setLastSeenNow();
					replyStream.save();
				}
				// The notification is cancelled even when no reply was sent.
				SoftphoneApplication.instance().cancelMessageNotification();
				break;
			default:
				LOG.error("Unknown action %s", action);
				break;
		}
	}
}
