/*
 * Wraps one or more DialAction values in a fixed, read-only list of the actions a gesture offers.
 * The static factories give the set for a single tap (AUTO_CALL), a double tap (VIDEO_CALL), a
 * long press (four choices) or any one given action.
 */
package cz.dorvezo.libsoftphone.data;

import android.support.annotation.NonNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The dial actions a gesture offers: one is done at once, several are offered to choose from.
 */
public class DialActionSet
{
	@NonNull private final List<DialAction> mActions;

	public DialActionSet(@NonNull DialAction... actions)
	{
		// The list is a view over the varargs array, not a copy, and unmodifiableList makes add
		// and remove throw UnsupportedOperationException for callers of getActions.
		mActions = Collections.unmodifiableList(Arrays.asList(actions));
	}

	@NonNull
	public List<DialAction> getActions()
	{
		return mActions;
	}

	@NonNull
	public static DialActionSet dialActionSetForDialAction(@NonNull DialAction action)
	{
		return new DialActionSet(action);
	}

	@NonNull
	public static DialActionSet dialActionSetForSingleTap()
	{
		return new DialActionSet(DialAction.AUTO_CALL);
	}

	@NonNull
	public static DialActionSet dialActionSetForDoubleTap()
	{
		return new DialActionSet(DialAction.VIDEO_CALL);
	}

	@NonNull
	public static DialActionSet dialActionSetForLongPress()
	{
		// The order here is the order getActions returns.
		return new DialActionSet(DialAction.VOICE_CALL, DialAction.VIDEO_CALL, DialAction.TEXT, DialAction.GSM_CALL);
	}
}
