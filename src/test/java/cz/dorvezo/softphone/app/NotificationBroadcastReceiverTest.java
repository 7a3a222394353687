/*
 * Drives the actions in the app's notifications. Each test raises an event through Instance.Remote
 * or Instance.Calls and finds the action by its title among the posted notifications. It hands
 * that action's saved intent straight to a new NotificationBroadcastReceiver and then checks the
 * effect on calls, messages, app exit or the system call log. setUp provisions the app afresh
 * before each test.
 */
package cz.dorvezo.softphone.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CallLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


import cz.dorvezo.app.Application;
import cz.dorvezo.app.Provisioned;
import cz.dorvezo.cloudsoftphone.InitialActivity;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationBroadcastReceiverTest
{
	private final Context mContext = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception
	{
		Provisioned.start("<icm>standard</icm>");
	}

	/**
	 * @return the intent of the posted notifications' action of that title, null for none
	 */
	private Intent action(String title)
	{
		// Idles first so notifications posted asynchronously are present. It then scans every
		// posted notification and treats a null actions array as empty. It returns the saved
		// intent of the first action whose title matches, or null, so callers can assert that an
		// action has gone.
		ShadowLooper.idleMainLooper();
		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications())
			for (Notification.Action action : notification.actions != null ? notification.actions : new Notification.Action[0])
				if (title.equals(action.title.toString()))
					return shadowOf(action.actionIntent).getSavedIntent();
		return null;
	}

	private void press(Intent action)
	{
		// Calls onReceive directly instead of sending the pending intent, then idles so the work
		// it posts runs.
		new NotificationBroadcastReceiver().onReceive(mContext, action);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void ringingCallIsAnsweredOrDismissedFromItsNotification()
	{
		CallEvent call = Instance.Remote.call("a1", "sip:200@example.test", "Bob", false);
		// Clears the call screen started by the incoming call, so the next started activity is the
		// one opened by Answer.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		press(action("Answer"));
		assertEquals(Call.State.Established, Instance.Calls.getState(call));
		assertEquals(CallActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

		// A second incoming call with no display name.
		CallEvent second = Instance.Remote.call("a1", "sip:201@example.test", null, false);
		press(action("Dismiss"));
		assertEquals(CallEvent.Result.Declined, second.getResult());
		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Dismissing the second call still leaves the in-progress notification of the answered
		// first call.
		assertNotNull(shadowOf(manager).getNotification(NotificationHandler.ID_CALL_IN_PROGRESS));
	}

	@Test
	public void messageIsRepliedToAndMarkedRead()
	{
		MessageEvent message = Instance.Remote.message("a1", "sip:300@example.test", "Alice", "See you at five");
		Intent reply = action("Reply");
		Bundle text = new Bundle();
		text.putCharSequence("cz.dorvezo.gui.EXTRA_MESSAGE_REPLY_TEXT", "On my way");
		// Attaches the reply text under the RemoteInput key, as the system does for an inline
		// reply.
		RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder("cz.dorvezo.gui.EXTRA_MESSAGE_REPLY_TEXT").build()}, reply, text);
		press(reply);
		EventQuery query = new EventQuery();
		query.streamKey = message.getStreamKey();
		// The first event the stream query returns must be the outgoing reply.
		MessageEvent sent = (MessageEvent) Instance.Events.fetch(query).events[0];
		assertEquals("On my way", sent.getBody());
		assertEquals(CallEvent.DIRECTION_OUTGOING, sent.getDirection());
		// Once the reply is sent, no Reply action is left on any notification.
		assertNull(action("Reply"));

		// A new message posts a notification again, which brings back a Mark as read action to
		// press.
		Instance.Remote.message("a1", "sip:300@example.test", "Alice", "Bring the keys");
		press(action("Mark as read"));
		assertNull(action("Mark as read"));
	}

	@Test
	public void exitEndsTheAppAndTheLauncherStartsItAgain()
	{
		press(action("Exit"));
		// Exit leaves Instance.preferences null.
		assertNull(Instance.preferences);

		CloudphoneContext.onProvisioned();
		// After provisioning is signalled again, InitialActivity starts an intent that is used to
		// open HomeActivity, and account a1 must be registered once more.
		Intent home = shadowOf(Robolectric.buildActivity(InitialActivity.class).setup().get()).getNextStartedActivity();
		Robolectric.buildActivity(HomeActivity.class, home).setup();
		assertEquals(RegistrationState.Registered, Instance.Registration.getRegistrationState("a1"));
	}

	@Test
	public void endedCallIsWrittenToTheCallLog()
	{
		// Writing to the native history needs both the setting and the WRITE_CALL_LOG permission.
		SoftphoneGuiContext.instance().writeToNativeHistory.set(true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_CALL_LOG);
		CallEvent call = Instance.Calls.dial("sip:200@example.test", "a1", false);
		Instance.Remote.answer(call);
		Instance.Calls.hangUp(call);
		ShadowLooper.idleMainLooper();
		// The first insert sent to the content resolver must be the outgoing call with its SIP
		// address as the number.
		ContentValues logged = shadowOf(mContext.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("sip:200@example.test", logged.getAsString(CallLog.Calls.NUMBER));
		assertEquals(CallLog.Calls.OUTGOING_TYPE, (int) logged.getAsInteger(CallLog.Calls.TYPE));
	}
}
