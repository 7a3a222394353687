package cz.dorvezo.libsoftphone.event.history;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The ids of the events that were added, changed or removed.
 */
public class ChangedEvents
{
	@NonNull public final List<Long> eventIds = new ArrayList<>();

	public ChangedEvents(@NonNull Collection<Long> eventIds)
	{
		this.eventIds.addAll(eventIds);
	}
}
