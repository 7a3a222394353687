package cz.dorvezo.softphone.message;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.app.Activity;
import cz.dorvezo.libsoftphone.event.EventStream;

/**
 * The conversation of a stream (extra "streamKey").
 */
public class MessageDetailActivity extends Activity
{
	/**
	 * @return the stream shown, null when the intent names none
	 */
	@Nullable
	public EventStream getEventStream()
	{
		String key = getIntent().getStringExtra("streamKey");
		return key == null ? null : EventStream.load(key);
	}

	/**
	 * A message of this conversation has been sent.
	 */
	public void messageSendingComplete(@NonNull String uniqueId)
	{
	}
}
