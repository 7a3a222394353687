package cz.dorvezo.libsoftphone.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cz.dorvezo.libsoftphone.Instance;

/**
 * A conversation: the events with the same parties, under one key.
 */
public class EventStream
{
	@NonNull public final String key;
	@NonNull private final List<StreamParty> mParties = new ArrayList<>();
	@NonNull private Timestamp mLastSeen = new Timestamp(0);

	public EventStream(@NonNull String key, @NonNull List<StreamParty> parties)
	{
		this.key = key;
		mParties.addAll(parties);
	}

	/**
	 * @return the stream whose only party is this one; with create, it is made when missing
	 */
	@Nullable
	public static EventStream getSingle(@NonNull StreamParty party, boolean create)
	{
		return get(Collections.singletonList(party), create);
	}

	/**
	 * @return the stream of these parties; with create, it is made when missing
	 */
	@Nullable
	public static EventStream get(@NonNull List<StreamParty> parties, boolean create)
	{
		return Instance.Events.getStream(parties, create);
	}

	/**
	 * @return the stream of that key, or null when there is none
	 */
	@Nullable
	public static EventStream load(@NonNull String key)
	{
		return Instance.Events.getStream(key);
	}

	/**
	 * Stores the stream's changes (its last-seen time) and reports them.
	 */
	public void save()
	{
		Instance.Events.saveStream(this);
	}

	@NonNull
	public StreamParty getStreamParty(int index)
	{
		return mParties.get(index);
	}

	public int getStreamPartyCount()
	{
		return mParties.size();
	}

	/**
	 * @return the stream's setting of that name (e.g. its own "notification" tone) that the
	 *         engine keeps; the engine stand-in keeps none
	 */
	@Nullable
	public String getAttribute(@NonNull String name)
	{
		return null;
	}

	@NonNull
	public Timestamp getLastSeenTimestamp()
	{
		return mLastSeen;
	}

	public void setLastSeenTimestamp(@NonNull Timestamp timestamp)
	{
		mLastSeen = timestamp;
	}

	public void setLastSeenNow()
	{
		setLastSeenTimestamp(Timestamp.now());
	}
}
