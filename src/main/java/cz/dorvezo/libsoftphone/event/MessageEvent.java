package cz.dorvezo.libsoftphone.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * A text message.
 */
public class MessageEvent extends Event
{
	@NonNull private final String mBody;

	public MessageEvent(long eventId, @NonNull EventStream stream, @Nullable String accountId, @NonNull Timestamp timestamp,
			@NonNull List<RemoteUser> remoteUsers, @NonNull String body)
	{
		super(eventId, stream, accountId, timestamp, remoteUsers);
		mBody = body;
	}

	@NonNull
	public String getBody()
	{
		return mBody;
	}
}
