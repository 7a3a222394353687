package cz.dorvezo.softphone.message;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.app.HomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageDetailActivityTest
{
	@Before
	public void setUp() throws Exception
	{
		// The engine stand-in's messages live as long as the test run's process.
		Instance.reset();
		Files.write(new File(Application.Path.data(), "provisioning.xml").toPath(),
				"<provisioning id=\"demo\"><account><id>a1</id></account></provisioning>".getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void messageToAChosenRecipientIsSentAndTheRepliesShow()
	{
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		shadowOf(home).clickMenuItem(R.id.new_message);
		Intent opened = shadowOf(home).getNextStartedActivity();
		MessageDetailActivity conversation = Robolectric.buildActivity(MessageDetailActivity.class, opened).setup().get();

		((EditText) conversation.findViewById(R.id.address_input)).setText("+420 300, ");
		assertEquals("+420300", ((AddressView) conversation.findViewById(R.id.address_view)).getRecipientsList().get(0));
		((EditText) conversation.findViewById(R.id.message_input)).setText("Hello there");
		conversation.findViewById(R.id.send_btn).performClick();
		ShadowLooper.idleMainLooper();

		ListView messages = conversation.findViewById(R.id.messages);
		MessageEvent sent = (MessageEvent) messages.getAdapter().getItem(0);
		assertEquals("Hello there", sent.getBody());
		assertEquals(CallEvent.DIRECTION_OUTGOING, sent.getDirection());
		assertEquals("+420300", sent.getRemoteUser(0).getTransportUri());
		assertEquals("+420300", ((TextView) conversation.findViewById(R.id.stream_title)).getText().toString());
		assertNotNull(((ImageView) conversation.findViewById(R.id.stream_avatar)).getDrawable());

		Instance.Remote.message("a1", "+420300", "Carol", "Hi, what's up?");
		ShadowLooper.idleMainLooper();
		assertEquals(2, messages.getAdapter().getCount());
		assertEquals("Hi, what's up?", ((MessageEvent) messages.getAdapter().getItem(1)).getBody());
	}
}
