package cz.dorvezo.libsoftphone.event.history;

import android.support.annotation.Nullable;

import cz.dorvezo.libsoftphone.event.CallEvent;

/**
 * Which calls to fetch or remove.
 */
public class CallEventQuery extends EventQuery
{
	/** Results as flags ({@link CallEvent.Result}); 0 for any */
	public int resultMask;
	/** Only calls with (true) or without (false) a recording; null for any */
	@Nullable public Boolean withRecording;

	public CallEventQuery()
	{
		eventType = CallEvent.class;
	}
}
