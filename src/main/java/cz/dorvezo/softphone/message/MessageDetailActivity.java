/*
 * Shows one conversation and sends new messages into it. The stream comes from the intent's
 * "streamKey" extra each time it is needed. When the first message of a new conversation is sent,
 * the key is written into the intent, so reload, onResume and later sends use that stream. Every
 * change of events triggers reload, which fetches the stream's messages again. Attachments reach
 * send from the camera result, the pickers through the shared MediaUtils.SELECTED_ITEMS map, or
 * the voice recorder.
 */
package cz.dorvezo.softphone.message;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.BasePermissionActivity;
import cz.dorvezo.softphone.camera.CameraActivity;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.softphone.widget.MultiImageView;

/**
 * A conversation: its messages, oldest first, and a field to write the next one. Opened without
 * a stream, it first lets the recipient be chosen in {@link AddressView}.
 */
public class MessageDetailActivity extends BasePermissionActivity implements Listeners.OnEventsChanged, VoiceRecorderView.OnVoiceRecordingClickListener
{
	/**
	 * Request code used for both the gallery picker and the document picker; their picks arrive in
	 * MediaUtils.SELECTED_ITEMS, not in the result intent.
	 */
	private static final int REQUEST_ATTACHMENTS = 2;

	private AddressView mAddressView;
	private ListView mMessages;
	private EditText mInput;
	private MultiImageView mAvatar;
	private TextView mTitle;
	private VoiceRecorderView mVoiceRecorder;
	private ArrayAdapter<MessageEvent> mAdapter;

	/**
	 * @return the stream shown, null when the intent names none
	 */
	@Nullable
	public EventStream getEventStream()
	{
		// Read from the intent on every call, so the stream chosen in send is seen everywhere
		// afterwards.
		String key = getIntent().getStringExtra("streamKey");
		return key == null ? null : EventStream.load(key);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Application.start();
		setContentView(R.layout.message_detail);
		mAddressView = findViewById(R.id.address_view);
		mMessages = findViewById(R.id.messages);
		mInput = findViewById(R.id.message_input);
		mAvatar = findViewById(R.id.stream_avatar);
		mTitle = findViewById(R.id.stream_title);
		mAdapter = new ArrayAdapter<MessageEvent>(this, R.layout.message_item, R.id.body)
		{
			@NonNull
			@Override
			public View getView(int position, View convertView, @NonNull ViewGroup parent)
			{
				View view = super.getView(position, convertView, parent);
				MessageEvent message = getItem(position);
				TextView body = view.findViewById(R.id.body);
				body.setText(message.getBody());
				// A message with attachments only hides its empty text row.
				body.setVisibility(TextUtils.isEmpty(message.getBody()) ? View.GONE : View.VISIBLE);
				AttachmentView attachments = view.findViewById(R.id.attachment_view);
				attachments.setVisibility(message.getAttachmentCount() > 0 ? View.VISIBLE : View.GONE);
				if (message.getAttachmentCount() > 0)
					attachments.showAttachment(message, null, AndroidUtil.getColor(R.color.insert_file_color));
				((LinearLayout) view).setGravity(message.getDirection() == CallEvent.DIRECTION_OUTGOING ? Gravity.END : Gravity.START);
				return view;
			}
		};
		mMessages.setAdapter(mAdapter);
		mMessages.setOnItemClickListener((parent, view, position, id) -> open(mAdapter.getItem(position)));
		findViewById(R.id.send_btn).setOnClickListener(v -> send());
		// The picture picker is given the conversation title as its send-to text.
		findViewById(R.id.attach_picture).setOnClickListener(v -> pick(new Intent(this, GalleryActivity.class)
				.putExtra(GalleryActivity.EXTRA_SEND_TO, mTitle.getText().toString())));
		findViewById(R.id.attach_document).setOnClickListener(v -> pick(new Intent(this, DocumentActivity.class)));
		findViewById(R.id.attach_camera).setOnClickListener(v -> askCameraPermission(OPTION_PHOTO_CAMERA));
		mVoiceRecorder = findViewById(R.id.voice_recorder);
		mVoiceRecorder.setOnVoiceRecordingClickListener(this);
		mAddressView.setOnBackClickListener(this::finish);
		// The address picker is shown only when the intent names no stream.
		mAddressView.setVisibility(getEventStream() == null ? View.VISIBLE : View.GONE);
		if (getIntent().hasExtra("showKeyboard"))
			mInput.requestFocus();
		// Registered before the first reload so no change is missed; unregistered in onDestroy.
		Application.listeners.register(this);
		reload();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		EventStream stream = getEventStream();
		if (stream != null)
		{
			// Opening or returning to a conversation marks it as seen up to now.
			stream.setLastSeenNow();
			stream.save();
		}
	}

	@Override
	protected void onDestroy()
	{
		Application.listeners.unregister(this);
		super.onDestroy();
	}

	/**
	 * Shows the message's first attachment, a picture, a video or a PDF document, once it is here.
	 */
	private void open(@NonNull MessageEvent message)
	{
		// Only the first attachment is opened, and only once it has been downloaded.
		EventAttachment attachment = message.getAttachmentCount() > 0 ? message.getAttachmentAt(0) : null;
		if (attachment == null || !MediaUtils.isDownloaded(attachment))
			return;
		String type = attachment.getContentType();
		if (!type.startsWith("image/") && !type.startsWith("video/") && !type.equals("application/pdf"))
			return;
		// Anything not an image or a video is a PDF by now and gets media type 0, which
		// ShowMediaActivity shows as a PDF.
		startActivity(new Intent(this, ShowMediaActivity.class)
				.setData(Uri.fromFile(attachment.getContent()))
				.putExtra(ShowMediaActivity.EXTRA_MEDIA_TYPE, type.startsWith("image/") ? ShowMediaActivity.MEDIA_TYPE_IMAGE
						: type.startsWith("video/") ? ShowMediaActivity.MEDIA_TYPE_VIDEO : 0)
				.putExtra(ShowMediaActivity.EXTRA_TITLE, mTitle.getText().toString()));
	}

	private void pick(@NonNull Intent picker)
	{
		// The shared selection is emptied before each pick so an earlier selection is not sent
		// again.
		MediaUtils.SELECTED_ITEMS.clear();
		startActivityForResult(picker, REQUEST_ATTACHMENTS);
	}

	@Override
	protected void onPermissionGranted(Permission permission, int requestCode)
	{
		startCamera(CameraActivity.CAMERA_TYPE_VIDEO, REQUEST_CAMERA);
	}

	@Override
	protected Class<? extends BasePermissionActivity> getOriginatorClass()
	{
		return MessageDetailActivity.class;
	}

	/**
	 * The picture or video taken, or the media or documents picked, go out with the text written.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A camera capture is sent at once, without waiting for the text check below.
		if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && data != null)
			send(new File(data.getStringExtra(CameraActivity.EXTRA_FILE_PATH)));
		if (requestCode != REQUEST_ATTACHMENTS || resultCode != RESULT_OK)
			return;
		List<File> files = new ArrayList<>();
		for (GalleryItem item : MediaUtils.SELECTED_ITEMS.values())
			files.add(new File(item.path));
		// Emptied after use, for the same reason as in pick.
		MediaUtils.SELECTED_ITEMS.clear();
		send(files.toArray(new File[0]));
	}

	@Override
	public void onVoiceRecordingStartClicked()
	{
		mVoiceRecorder.startVoiceRecording();
	}

	/**
	 * The recorded voice message goes out at once.
	 */
	@Override
	public void onVoiceRecordingStopClicked()
	{
		mVoiceRecorder.stopVoiceRecording();
		if (mVoiceRecorder.getRecordingPath() != null && mVoiceRecorder.getRecordingPath().exists())
			send(mVoiceRecorder.getRecordingPath());
	}

	/**
	 * Sends the text written with the attachments; a new conversation goes to the recipients
	 * chosen.
	 */
	private void send(@NonNull File... attachments)
	{
		// Surrounding whitespace is dropped, so text made only of spaces counts as empty; it sends
		// nothing unless attachments come along.
		String text = mInput.getText().toString().trim();
		if (TextUtils.isEmpty(text) && attachments.length == 0)
			return;
		EventStream stream = getEventStream();
		List<String> recipients = mAddressView.getRecipientsList();
		// A new conversation is created only on the first send that has recipients; with neither a
		// stream nor recipients, nothing is sent and the text stays.
		if (stream == null && !recipients.isEmpty())
		{
			List<StreamParty> parties = new ArrayList<>();
			for (String recipient : recipients)
			{
				StreamParty party = new StreamParty();
				party.setCurrentTransportUri(recipient);
				parties.add(party);
			}
			stream = EventStream.get(parties, true);
			// Writing the key into the intent turns this screen into that stream's screen for
			// every later getEventStream call.
			getIntent().putExtra("streamKey", stream.key);
			mAddressView.showRecipientsInText();
		}
		if (stream == null)
			return;
		Instance.Events.sendMessage(stream, text, attachments);
		// The field is cleared only after a send was handed over.
		mInput.setText("");
	}

	private void reload()
	{
		EventStream stream = getEventStream();
		List<MessageEvent> messages = new ArrayList<>();
		if (stream != null)
		{
			EventQuery query = new EventQuery();
			query.streamKey = stream.key;
			query.eventType = MessageEvent.class;
			for (Event event : Instance.Events.fetch(query).events)
				messages.add((MessageEvent) event);
			// The fetch's order is reversed so the list shows the oldest message first.
			Collections.reverse(messages);
		}
		mAdapter.clear();
		mAdapter.addAll(messages);
		// The conversation's parties: their pictures combined, their names
		mAvatar.setVisibility(stream == null ? View.GONE : View.VISIBLE);
		// With no stream, the avatar is hidden and given a null stream.
		mAvatar.setImageDrawable(stream);
		List<String> names = new ArrayList<>();
		for (int i = 0; stream != null && i < stream.getStreamPartyCount(); i++)
		{
			StreamParty party = stream.getStreamParty(i);
			// A party without a display name is shown by its transport URI; the title is the names
			// joined by ", ".
			names.add(TextUtils.isEmpty(party.displayName) ? party.getCurrentTransportUri() : party.displayName);
		}
		mTitle.setText(TextUtils.join(", ", names));
	}

	@Override
	public void onEventsChanged(@NonNull ChangedEvents changedEvents, @NonNull ChangedStreams changedStreams)
	{
		// what arrives in the conversation on screen is seen
		EventStream stream = getEventStream();
		// A conversation counts as seen only while this screen is active and some event of this
		// stream changed.
		if (stream != null && getState() == Instance.State.Active && !changedEvents.eventIds.isEmpty() && changedStreams.streamKeys.contains(stream.key))
		{
			stream.setLastSeenNow();
			stream.save();
		}
		// The list is reloaded on every change, whichever stream changed.
		reload();
	}

	/**
	 * A message of this conversation could not be sent.
	 */
	public void messageSendingComplete(@Nullable String uniqueId)
	{
		// Shown for every call; uniqueId is not used.
		AndroidUtil.toast(true, R.string.message_not_sent);
	}
}
