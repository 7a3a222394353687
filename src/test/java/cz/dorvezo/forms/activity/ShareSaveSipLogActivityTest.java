/*
 * Tests that the SIP log is posted to a server together with a description and saved to a file.
 * The sender runs with action_state 2 against a local SipLogServer that
 * ShareSaveSipLogActivity.SIP_LOG_URL is pointed at, and the saver runs with action_state 4.
 * answer() types into the first text field of the latest dialog and presses its positive button.
 */
package cz.dorvezo.forms.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cz.dorvezo.app.Application;
import cz.dorvezo.app.Provisioned;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareSaveSipLogActivityTest
{
	private static EditText findEditText(View view)
	{
		// Depth-first search that returns the first EditText it meets, or null.
		if (view instanceof EditText)
			return (EditText) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			EditText found = findEditText(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	private static AlertDialog answer(ShareSaveSipLogActivity activity, String text)
	{
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText input = findEditText(dialog.getWindow().getDecorView());
		input.setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	@Test
	public void sipLogIsSentWithItsDescriptionAndSavedToAFile() throws Exception
	{
		Provisioned.start("");
		ShadowLooper.idleMainLooper();
		SipLogActivity log = Robolectric.buildActivity(SipLogActivity.class).setup().get();
		// After provisioning, the log already holds account a1's registration line.
		assertTrue(log.getFullText().contains("account a1: Registered"));

		try (SipLogServer server = new SipLogServer())
		{
			// The static URL is pointed at the local server, which try-with-resources closes at
			// the end of the block.
			ShareSaveSipLogActivity.SIP_LOG_URL = server.getUrl();
			ShareSaveSipLogActivity send = Robolectric.buildActivity(ShareSaveSipLogActivity.class,
					new Intent().putExtra("action_state", 2)).setup().get();
			AlertDialog asked = answer(send, "Calls drop");
			// until the answer's dialog shows (not the progress one), so that it can't come up over
			// the save dialog
			for (int i = 0; i < 100 && (server.getPosted().isEmpty() || !(ShadowDialog.getLatestDialog() instanceof AlertDialog)
					|| ShadowDialog.getLatestDialog() == asked); i++)
			{
				Thread.sleep(20);
				ShadowLooper.idleMainLooper();
			}
			// The posted body is the description, a newline and then the full log text.
			assertTrue(server.getPosted().get(0).startsWith("Calls drop\n"));
			assertTrue(server.getPosted().get(0).endsWith(log.getFullText()));
		}

		// The save path needs the external storage permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShareSaveSipLogActivity save = Robolectric.buildActivity(ShareSaveSipLogActivity.class,
				new Intent().putExtra("action_state", 4)).setup().get();
		File file = new File(Application.Path.data(), "sip.txt");
		answer(save, file.getPath());
		ShadowLooper.idleMainLooper();
		// The file must hold exactly the log text, with nothing added.
		assertEquals(log.getFullText(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}
}
