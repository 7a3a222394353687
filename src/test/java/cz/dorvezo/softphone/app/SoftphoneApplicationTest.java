package cz.dorvezo.softphone.app;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.CallUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoftphoneApplicationTest
{
	@Test
	public void incomingCallOpensTheCallScreenAndAnUnansweredOneIsClosedAsMissed() throws Exception
	{
		Files.write(new File(Application.Path.data(), "provisioning.xml").toPath(),
				"<provisioning><account><id>a1</id></account></provisioning>".getBytes(StandardCharsets.UTF_8));
		Application.start();

		CallEvent call = Instance.Remote.call("a1", "sip:200@example.test", "Bob", false);
		Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), screen.getComponent().getClassName());
		assertEquals(call.getEventId(), screen.getLongExtra(CallActivity.EXTRA_EVENT_ID, 0));
		assertEquals(call, CallUtil.getCallById(call.getEventId()));

		Instance.Remote.hangUp(call);
		ShadowLooper.idleMainLooper();

		assertEquals(Call.State.Terminated, Instance.Calls.getState(call));
		assertNull(CallUtil.getCallById(call.getEventId()));
		CallEventQuery missed = new CallEventQuery();
		missed.streamKey = StreamQuery.legacyCallHistoryStreamKey();
		missed.resultMask = CallEvent.Result.Missed;
		assertEquals(call, Instance.Events.fetch(missed).events[0]);
	}
}
