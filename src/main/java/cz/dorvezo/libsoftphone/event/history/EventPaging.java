package cz.dorvezo.libsoftphone.event.history;

/**
 * A page of a fetch, newest events first.
 */
public class EventPaging
{
	/** How many of the matching events to skip */
	public int offset;
	/** How many events at most; 0 for all */
	public int limit;
}
