package cz.dorvezo.libsoftphone.event.history;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The keys of the streams whose events changed.
 */
public class ChangedStreams
{
	@NonNull public final List<String> streamKeys = new ArrayList<>();

	public ChangedStreams(@NonNull Collection<String> streamKeys)
	{
		this.streamKeys.addAll(streamKeys);
	}
}
