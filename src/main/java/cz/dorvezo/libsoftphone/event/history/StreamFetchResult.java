/*
 * Carries the streams a stream query matched, as the array the caller passed in, not a copy.
 */
package cz.dorvezo.libsoftphone.event.history;

import android.support.annotation.NonNull;

import cz.dorvezo.libsoftphone.event.EventStream;

/**
 * The streams that matched a query.
 */
public class StreamFetchResult
{
	@NonNull public final EventStream[] streams;

	public StreamFetchResult(@NonNull EventStream[] streams)
	{
		this.streams = streams;
	}
}
