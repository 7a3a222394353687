package cz.dorvezo.libsoftphone.event.history;

import android.support.annotation.NonNull;

import cz.dorvezo.libsoftphone.event.Event;

/**
 * The events that matched a query, newest first.
 */
public class EventFetchResult
{
	@NonNull public final Event[] events;

	public EventFetchResult(@NonNull Event[] events)
	{
		this.events = events;
	}
}
