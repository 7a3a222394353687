/*
 * Robolectric tests for the conversation screen: entering recipients, sending text, marking
 * messages that arrive while it is open as seen, and sending documents, gallery pictures, voice
 * recordings and camera shots as attachments. Each test builds its activities with Robolectric and
 * drives them by clicks and key events. No real activity stack runs, so an intent an activity
 * starts is taken from its shadow and used to build the next activity. Results go back through
 * receiveResult. Messages come from Instance.Remote and are read back from the messages list
 * adapter. MediaStoreFiles answers media-store queries, so its static files must be set before a
 * picker or album queries it.
 */
package cz.dorvezo.softphone.message;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import cz.dorvezo.app.Application;
import cz.dorvezo.app.Provisioned;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.camera.CameraActivity;
import cz.dorvezo.softphone.contact.ContactsFragmentTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageDetailActivityTest
{
	@Before
	public void setUp() throws Exception
	{
		Provisioned.start("");
	}

	@Test
	public void messageToChosenRecipientsIsSentAndARepliesShowAsSeen()
	{
		// The menu item only starts an intent; the test captures it and builds the conversation
		// activity from it.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		shadowOf(home).clickMenuItem(R.id.new_message);
		Intent opened = shadowOf(home).getNextStartedActivity();
		MessageDetailActivity conversation = Robolectric.buildActivity(MessageDetailActivity.class, opened).setup().get();

		// typed on the keyboard
		for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("alice, 5550199, ".toCharArray()))
			conversation.dispatchKeyEvent(key);
		// Entries separated by ", " become separate recipients, and the trailing ", " completes
		// the last one, so two entries result.
		AddressView address = conversation.findViewById(R.id.address_view);
		assertEquals(Arrays.asList("alice", "5550199"), address.getRecipientsList());
		// with the field empty, the delete button takes a recipient added since on its second press
		address.findViewById(R.id.delete_btn).performClick();
		for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("bob, ".toCharArray()))
			conversation.dispatchKeyEvent(key);
		// After this press all three recipients remain, as the next assertion checks.
		address.findViewById(R.id.delete_btn).performClick();
		assertEquals(Arrays.asList("alice", "5550199", "bob"), address.getRecipientsList());
		// This following press removes the recipient added last, leaving the first two.
		address.findViewById(R.id.delete_btn).performClick();
		assertEquals(Arrays.asList("alice", "5550199"), address.getRecipientsList());
		// nothing to send: no conversation is made
		int streams = Instance.Events.fetch(new StreamQuery()).streams.length;
		conversation.findViewById(R.id.send_btn).performClick();
		assertEquals(streams, Instance.Events.fetch(new StreamQuery()).streams.length);
		((EditText) conversation.findViewById(R.id.message_input)).setText("Hello there");
		conversation.findViewById(R.id.send_btn).performClick();
		// Idling lets the posted list update land before the adapter is read.
		ShadowLooper.idleMainLooper();

		ListView messages = conversation.findViewById(R.id.messages);
		// The conversation was new and empty, so the sent message is item 0.
		MessageEvent sent = (MessageEvent) messages.getAdapter().getItem(0);
		assertEquals("Hello there", sent.getBody());
		assertEquals(CallEvent.DIRECTION_OUTGOING, sent.getDirection());
		// Remote users keep the order in which the recipients were typed.
		assertEquals("alice", sent.getRemoteUser(0).getTransportUri());
		assertEquals("5550199", sent.getRemoteUser(1).getTransportUri());
		// The title joins the recipients with ", ".
		assertEquals("alice, 5550199", ((TextView) conversation.findViewById(R.id.stream_title)).getText().toString());
		assertNotNull(((ImageView) conversation.findViewById(R.id.stream_avatar)).getDrawable());

		// The conversation is opened on the stream of an arrived message, and a second message
		// then arrives in that stream while it is shown.
		MessageDetailActivity carol = openConversation(Instance.Remote.message("a1", "+420300", "Carol", "Hi, what's up?"));
		MessageEvent reply = Instance.Remote.message("a1", "+420300", "Carol", "Are you there?");
		// newest idles the looper first, so the later message is the last item in the list.
		assertEquals(reply, newest(carol));
		// A last-seen timestamp at or past the reply's timestamp shows that a message arriving in
		// an open conversation counts as seen.
		assertTrue(reply.getStream().getLastSeenTimestamp().value >= reply.getTimestamp().value);
	}

	/**
	 * The media store: one document, and one picture in the album "Camera".
	 */
	public static class MediaStoreFiles extends ContactsFragmentTest.AddressBook
	{
		/**
		 * These fields are static because Robolectric creates the provider itself; the test
		 * assigns them before the provider is queried.
		 */
		static File sDocument;
		static File sPicture;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			// A selection that names the bucket column marks an album query, which gets the
			// picture row with _ID 6; any other query gets the document row with _ID 5. These ids
			// match the ids the test passes to performItemClick.
			boolean album = selection != null && selection.contains(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME);
			File file = album ? sPicture : sDocument;
			Map<String, Object> row = new HashMap<>();
			row.put(MediaStore.Files.FileColumns._ID, album ? 6L : 5L);
			row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, album ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE : MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
			row.put(MediaStore.Files.FileColumns.DATA, file.getPath());
			row.put(MediaStore.Files.FileColumns.TITLE, file.getName());
			row.put(MediaStore.Files.FileColumns.MIME_TYPE, album ? "image/jpeg" : "application/pdf");
			row.put(MediaStore.Files.FileColumns.SIZE, file.length());
			row.put(MediaStore.Files.FileColumns.ORIENTATION, 0);
			row.put(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME, "Camera");
			// Columns follow the caller's projection, and a column missing from the row map gets
			// null; every query returns exactly one row.
			MatrixCursor cursor = new MatrixCursor(projection);
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
				values[i] = row.get(projection[i]);
			cursor.addRow(values);
			return cursor;
		}
	}

	private static MessageDetailActivity openConversation(MessageEvent message)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageDetailActivity.class).putExtra("streamKey", message.getStreamKey());
		// visible() attaches the window so list rows are laid out, which getChildAt(0) in the
		// attachment test needs.
		return Robolectric.buildActivity(MessageDetailActivity.class, intent).setup().visible().get();
	}

	private static MessageEvent newest(MessageDetailActivity conversation)
	{
		// Idling first applies posted adapter updates, so the last item is the message added most
		// recently.
		ShadowLooper.idleMainLooper();
		ListAdapter messages = ((ListView) conversation.findViewById(R.id.messages)).getAdapter();
		return (MessageEvent) messages.getItem(messages.getCount() - 1);
	}

	@Test
	public void documentsVoiceMessagesAndPicturesAreSentAndAReceivedAttachmentDownloadsAndOpens() throws Exception
	{
		MessageEvent received = Instance.Remote.message("a1", "+420300", "Carol", "Here is the photo");
		// Three bytes are attached, so the length check after the download click shows that the
		// content was fetched.
		Instance.Remote.attach(received, "photo.jpg", "image/jpeg", new byte[] {1, 2, 3});
		MessageDetailActivity conversation = openConversation(received);
		View row = ((ListView) conversation.findViewById(R.id.messages)).getChildAt(0);
		row.findViewById(R.id.download_icon).performClick();
		assertTrue(received.getAttachmentAt(0).getContent().length() == 3);
		((ListView) conversation.findViewById(R.id.messages)).performItemClick(row, 0, 0);
		// The item click starts ShowMediaActivity, which is built from the intent it started.
		ShowMediaActivity photo = Robolectric.buildActivity(ShowMediaActivity.class, shadowOf(conversation).getNextStartedActivity()).setup().get();
		assertEquals(View.VISIBLE, photo.findViewById(R.id.image_view).getVisibility());

		// The document exists and the provider is registered before the attach click, because the
		// picker reads the media store.
		MediaStoreFiles.sDocument = new File(Application.Path.data(), "report.pdf");
		Files.write(MediaStoreFiles.sDocument.toPath(), new byte[] {4, 5});
		Robolectric.setupContentProvider(MediaStoreFiles.class, MediaStore.AUTHORITY);
		conversation.findViewById(R.id.attach_document).performClick();
		Intent picker = shadowOf(conversation).getNextStartedActivityForResult().intent;
		DocumentActivity documents = Robolectric.buildActivity(DocumentActivity.class, picker).setup().get();
		((ListView) documents.findViewById(R.id.document_list)).performItemClick(null, 0, 5);
		assertTrue(documents.isFinishing());
		// The result carries no data intent, yet the next assertion expects the document as the
		// newest attachment.
		shadowOf(conversation).receiveResult(picker, Activity.RESULT_OK, null);
		assertEquals(MediaStoreFiles.sDocument, newest(conversation).getAttachmentAt(0).getContent());

		// a thumbnail, so that the picture isn't taken for a corrupted one once its preview loads
		ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		MediaStoreFiles.sPicture = new File(Application.Path.data(), "beach.jpg");
		Files.write(MediaStoreFiles.sPicture.toPath(), new byte[] {7});
		conversation.findViewById(R.id.attach_picture).performClick();
		Intent gallery = shadowOf(conversation).getNextStartedActivityForResult().intent;
		// The album is built from a fresh intent naming "Camera", so its query names the bucket
		// column and receives the picture row.
		GalleryAlbumActivity album = Robolectric.buildActivity(GalleryAlbumActivity.class,
				new Intent().putExtra(GalleryAlbumActivity.EXTRA_ALBUM_NAME, "Camera")).setup().visible().get();
		GridView pictures = album.findViewById(R.id.gallery);
		// The id 6 matches the picture row's _ID; menu_ok then confirms the choice.
		pictures.performItemClick(pictures.getChildAt(0), 0, 6);
		shadowOf(album).clickMenuItem(R.id.menu_ok);
		assertTrue(album.isFinishing());
		shadowOf(conversation).receiveResult(gallery, Activity.RESULT_OK, null);
		assertEquals(MediaStoreFiles.sPicture, newest(conversation).getAttachmentAt(0).getContent());
		ListView messages = conversation.findViewById(R.id.messages);
		// A row view is built for the last message: a picture message hides its body and shows the
		// attachment view.
		View picture = messages.getAdapter().getView(messages.getCount() - 1, null, messages);
		assertEquals(View.GONE, picture.findViewById(R.id.body).getVisibility());
		assertEquals(View.VISIBLE, picture.findViewById(R.id.attachment_view).getVisibility());

		// The first click starts a recording. One byte is written to the recording path so the
		// file exists, and the second click sends it.
		conversation.findViewById(R.id.record_view).performClick();
		File voice = ((VoiceRecorderView) conversation.findViewById(R.id.voice_recorder)).getRecordingPath();
		Files.write(voice.toPath(), new byte[] {6});
		conversation.findViewById(R.id.record_view).performClick();
		assertEquals(voice, newest(conversation).getAttachmentAt(0).getContent());

	}

	@Test
	public void pictureTakenWithTheCameraIsSentFromItsReviewScreen()
	{
		MessageDetailActivity conversation = openConversation(Instance.Remote.message("a1", "+420300", "Carol", "Send me a photo"));
		// Permissions are granted before the camera button is clicked.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
				android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		conversation.findViewById(R.id.attach_camera).performClick();
		Intent camera = shadowOf(conversation).getNextStartedActivityForResult().intent;
		CameraActivity capture = Robolectric.buildActivity(CameraActivity.class, camera).setup().get();
		assertNotNull(capture.findViewById(R.id.camera_preview));
		File picture = new File(Application.Path.data(), "camera.jpg");
		// The capture is completed directly with a file.
		capture.onCaptureCompleted(picture, false);

		Intent review = shadowOf(capture).getNextStartedActivityForResult().intent;
		ShowMediaActivity reviewed = Robolectric.buildActivity(ShowMediaActivity.class, review).setup().get();
		reviewed.findViewById(R.id.send_btn).performClick();
		// Results are fed back in order, from review to capture and then from capture to
		// conversation, because each result passes on the one before it.
		shadowOf(capture).receiveResult(review, shadowOf(reviewed).getResultCode(), shadowOf(reviewed).getResultIntent());
		shadowOf(conversation).receiveResult(camera, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		assertEquals(picture, newest(conversation).getAttachmentAt(0).getContent());
	}
}
