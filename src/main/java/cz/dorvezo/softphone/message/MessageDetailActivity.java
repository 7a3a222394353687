package cz.dorvezo.softphone.message;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.app.Activity;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.Instance;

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
		if (key == null)
			return null;
		for (EventStream stream : Instance.Events.fetch(new StreamQuery()).streams)
			if (stream.key.equals(key))
				return stream;
		return null;
	}

	/**
	 * A message of this conversation has been sent.
	 */
	public void messageSendingComplete(@NonNull String uniqueId)
	{
	}
}
