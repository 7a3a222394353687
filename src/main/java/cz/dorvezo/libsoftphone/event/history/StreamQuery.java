package cz.dorvezo.libsoftphone.event.history;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Which streams to fetch.
 */
public class StreamQuery
{
	private static final String LEGACY_CALL_HISTORY = "legacy-call-history";

	/** Streams left out */
	@Nullable public String[] withoutStreamKeys;

	/**
	 * @return the key of the stream that holds every call
	 */
	@NonNull
	public static String legacyCallHistoryStreamKey()
	{
		return LEGACY_CALL_HISTORY;
	}
}
