/*
 * Robolectric test that starts PushMessagingService with a new-token intent and a message intent.
 * It checks that the token reaches the engine's private settings and that an alert is shown as the
 * push notification.
 */
package cz.dorvezo.softphone.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cz.dorvezo.app.Provisioned;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.app.NotificationHandler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest
{
	private static void deliver(Intent intent)
	{
		// The service is created and started with the intent, and the main looper is idled so any
		// work it posts runs before the assertions.
		Robolectric.buildService(PushMessagingService.class, intent).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void newTokenGoesToTheEngineAndAPushIsHandled() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		FirebaseApp.initializeApp(context);
		// Provisioning turns on pushNotificationsEnabled in the gui settings.
		Provisioned.start("", "<gui><pushNotificationsEnabled>1</pushNotificationsEnabled></gui>");

		deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "renewed"));
		// The token is read back from the private value "token" in section "PUSH".
		assertEquals("renewed", Instance.Settings.getPrivateValue("PUSH", "token"));

		deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGE).putExtra("alert", "incoming_call_answered_elsewhere").putExtra("name", "Bob"));
		// The notification is looked up by NotificationHandler.ID_PUSH; the alert key and the name
		// extra together give the asserted text.
		Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NotificationHandler.ID_PUSH);
		assertEquals("Call from Bob answered elsewhere", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
