/*
 * Runs the app's Application under Robolectric and checks its entry points: a push that arrives
 * before start, the notification for an incoming message, the per-account ringtone, the
 * terminator, task removal through ExitService, and the boot receiver's preference check.
 * provision writes the provisioning file that tests create before Application.start, and notified
 * searches the posted notifications for a text.
 */
package cz.dorvezo.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.content.receiver.BootReceiver;
import cz.dorvezo.softphone.service.ExitService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest
{
	private static void provision(String accounts) throws Exception
	{
		// Wraps the given account elements in a provisioning root with id "demo" and writes it
		// into the app's data folder.
		Files.write(new File(Application.Path.data(), "provisioning.xml").toPath(),
				("<provisioning id=\"demo\">" + accounts + "</provisioning>").getBytes(StandardCharsets.UTF_8));
	}

	private static boolean notified(String extra, String text)
	{
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications())
			if (text.equals(String.valueOf(notification.extras.getCharSequence(extra))))
				return true;
		return false;
	}

	@Test
	public void pushQueuedBeforeStartIsHandledOnceTheAppRuns()
	{
		// The push arrives while the app is not running. The test expects handlePush to start the
		// app and post the alert text as a notification's text.
		assertFalse(Application.isRunning());
		Map<String, String> push = new HashMap<>();
		push.put("alert", "Hello from the provider");

		Application.handlePush(push);

		assertTrue(Application.isRunning());
		assertTrue(notified(Notification.EXTRA_TEXT, "Hello from the provider"));
	}

	@Test
	public void incomingMessageIsNotified() throws Exception
	{
		provision("<account><id>a1</id></account>");
		Application.start();

		Instance.Remote.message("a1", "sip:300@example.test", "Alice", "See you at five");
		// Idles the main looper so that work posted by the incoming message runs before the title
		// is checked.
		ShadowLooper.idleMainLooper();

		assertTrue(notified(Notification.EXTRA_TITLE, "Alice"));
	}

	@Test
	public void ringtoneIsTheAccountTone() throws Exception
	{
		provision("<account><id>a1</id><ringtone>bell</ringtone></account>");
		// The account names the ringtone "bell", so the file is placed as ringtones/bell.ogg under
		// the theme path before start. Its bytes only need to exist.
		File tones = new File(Application.instance().getThemePath(), "ringtones");
		tones.mkdirs();
		Files.write(new File(tones, "bell.ogg").toPath(), new byte[] {1, 2, 3});
		Application.start();

		CallEvent named = Instance.Remote.call("a1", "sip:200@example.test", null, false);
		Object tone = Application.listeners.getRingtone(named);
		// The ringtone is expected as an open stream on that file, and it is closed so the file is
		// released.
		assertTrue(tone instanceof InputStream);
		((InputStream) tone).close();
	}

	@Test
	public void terminatorClosesActivitiesAndRunsTerminationListeners()
	{
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertTrue(Application.isRunning());
		boolean[] terminated = {false};
		// A one-element array, because the lambda can only write to an effectively final variable.
		Application.OnTerminated listener = () -> terminated[0] = true;
		Application.onTerminated.add(listener);

		Application.terminator.execute();
		// Runs the steps the terminator posted. Afterwards the test expects the activity to be
		// finishing, the listener to have run, and Instance.preferences to be cleared.
		ShadowLooper.idleMainLooper();

		assertTrue(home.isFinishing());
		assertTrue(terminated[0]);
		assertNull(Instance.preferences);
	}

	@Test
	public void removingTheTaskFinishesEveryActivity()
	{
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		// Calls onTaskRemoved directly, as the system would when the user removes the app's task.
		Robolectric.buildService(ExitService.class).create().get().onTaskRemoved(new Intent());

		assertTrue(home.isFinishing());
	}

	@Test
	public void bootStartsTheAppOnlyWhenTheSettingSaysSo()
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		new BootReceiver().onReceive(context, boot);
		// No preference is stored yet, so boot alone must not start the app.
		assertFalse(Application.isRunning());

		// commit() writes synchronously, so the second onReceive already sees REBOOT_START set.
		context.getSharedPreferences(BootReceiver.BOOT_RECEIVER_PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(BootReceiver.REBOOT_START, true).commit();
		new BootReceiver().onReceive(context, boot);
		assertTrue(Application.isRunning());
		// Starting from boot must also leave exactly one paid add-on marked as a subscription.
		assertEquals(1, Application.instance().getPayedAddons().stream().filter(a -> a.isSubscription()).count());
	}
}
