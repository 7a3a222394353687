package cz.dorvezo.libsoftphone.event.history;

import android.support.annotation.Nullable;

import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.Timestamp;

/**
 * Which events to fetch or remove. Unset fields don't restrict.
 */
public class EventQuery
{
	/** The stream the events belong to */
	@Nullable public String streamKey;
	/** The kind of event (CallEvent, MessageEvent) */
	@Nullable public Class<? extends Event> eventType;
	/** Directions as flags: 1 incoming, 2 outgoing; 0 for any */
	public int directionMask;
	/** Only events after this time */
	@Nullable public Timestamp newerThan;
	/** Only events with a remote user whose address or name contains this text */
	@Nullable public String remoteUserPattern;
}
