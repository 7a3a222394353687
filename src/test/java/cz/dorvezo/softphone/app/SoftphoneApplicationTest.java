/*
 * Checks how the application reacts to engine events. The first test covers a ringing call: it
 * opens CallActivity with its event id and is registered with CallUtil. When the remote side hangs
 * up before it is answered, the call ends, leaves CallUtil, is stored as missed and raises a
 * missed-call notification whose tap opens the history tab. The second test checks that a
 * certificate warning closed with back is replaced by a new, showing dialog on the next failure.
 */
package cz.dorvezo.softphone.app;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.security.cert.X509Certificate;

import cz.dorvezo.app.Application;
import cz.dorvezo.app.Provisioned;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.CallUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoftphoneApplicationTest
{
	@Test
	public void incomingCallOpensTheCallScreenAndAnUnansweredOneIsClosedAsMissed() throws Exception
	{
		Provisioned.start("");

		CallEvent call = Instance.Remote.call("a1", "sip:200@example.test", "Bob", false);
		Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), screen.getComponent().getClassName());
		// The extra defaults to 0 here, so a missing extra would not match the call's id.
		assertEquals(call.getEventId(), screen.getLongExtra(CallActivity.EXTRA_EVENT_ID, 0));
		assertEquals(call, CallUtil.getCallById(call.getEventId()));

		Instance.Remote.hangUp(call);
		// Idles so the hang-up's posted work, history entry and notification, is done before the
		// checks.
		ShadowLooper.idleMainLooper();

		assertEquals(Call.State.Terminated, Instance.Calls.getState(call));
		assertNull(CallUtil.getCallById(call.getEventId()));
		CallEventQuery missed = new CallEventQuery();
		// Limits the query to the legacy call-history stream and to results masked as Missed.
		missed.streamKey = StreamQuery.legacyCallHistoryStreamKey();
		missed.resultMask = CallEvent.Result.Missed;
		assertEquals(call, Instance.Events.fetch(missed).events[0]);

		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(NotificationHandler.ID_MISSED_CALL);
		assertEquals("1 missed call", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The saved intent behind the notification's content intent is used to open HomeActivity,
		// which must land on history.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Tab.HISTORY, Robolectric.buildActivity(HomeActivity.class, tap).setup().get().getSelectedTab());
	}

	@Test
	public void certificateWarningLeftWithBackIsShownForTheNextFailure() throws Exception
	{
		Provisioned.start("");
		Robolectric.buildActivity(HomeActivity.class).setup();
		SoftphoneApplication application = (SoftphoneApplication) Application.instance();
		// Reports a failure for the host with an empty certificate chain and a subject name.
		application.onCertificateVerificationFailed("sip.example.test", new X509Certificate[0], "CN=sip.example.test");
		Dialog warning = ShadowDialog.getLatestDialog();
		// cancel() acts as back, closing the warning without a choice.
		warning.cancel();
		ShadowLooper.idleMainLooper();
		application.onCertificateVerificationFailed("sip.example.test", new X509Certificate[0], "CN=sip.example.test");
		// The next failure must show a different, showing dialog and not reuse the cancelled one.
		assertNotSame(warning, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
