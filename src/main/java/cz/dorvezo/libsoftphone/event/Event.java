package cz.dorvezo.libsoftphone.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;

/**
 * Something that happened with remote users in a stream: a call, a message.
 */
public class Event
{
	private final long mEventId;
	private final int mDirection;
	@NonNull private final EventStream mStream;
	@Nullable private final String mAccountId;
	@NonNull private final Timestamp mTimestamp;
	@NonNull private final List<RemoteUser> mRemoteUsers = new ArrayList<>();

	/**
	 * Values the app attaches to the event while it runs; they are not stored.
	 */
	@NonNull public final Map<String, Json> transients = new HashMap<>();

	public Event(long eventId, @NonNull EventStream stream, @Nullable String accountId, @NonNull Timestamp timestamp, @NonNull List<RemoteUser> remoteUsers, int direction)
	{
		mEventId = eventId;
		mDirection = direction;
		mStream = stream;
		mAccountId = accountId;
		mTimestamp = timestamp;
		mRemoteUsers.addAll(remoteUsers);
	}

	public long getEventId()
	{
		return mEventId;
	}

	/**
	 * @return 1 for incoming (received), 2 for outgoing (sent)
	 */
	public int getDirection()
	{
		return mDirection;
	}

	@NonNull
	public EventStream getStream()
	{
		return mStream;
	}

	@NonNull
	public String getStreamKey()
	{
		return mStream.key;
	}

	@Nullable
	public String getAccountId()
	{
		return mAccountId;
	}

	/**
	 * @return the title of the event's account, or null when it has none
	 */
	@Nullable
	public String getAccountName()
	{
		AccountXml account = mAccountId == null ? null : Instance.Registration.getAccount(mAccountId);
		return account == null ? null : account.getString("title");
	}

	@NonNull
	public Timestamp getTimestamp()
	{
		return mTimestamp;
	}

	public int getRemoteUserCount()
	{
		return mRemoteUsers.size();
	}

	@NonNull
	public RemoteUser getRemoteUser(int index)
	{
		return mRemoteUsers.get(index);
	}

	/**
	 * @return the event's value of that name (a SIP header such as X-CalledLabel) that the engine
	 *         keeps; the engine stand-in keeps none
	 */
	@Nullable
	public String getAttribute(@NonNull String name)
	{
		return null;
	}
}
