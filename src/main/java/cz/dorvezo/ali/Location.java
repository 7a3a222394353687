package cz.dorvezo.ali;

import android.support.annotation.NonNull;

/**
 * A place in the code: the method that created the location, or with {@link #up()} its callers.
 */
public class Location
{
	@NonNull private final StackTraceElement[] mStack = new Throwable().getStackTrace();
	private int mDepth = 1;

	/**
	 * Moves to the caller of the current place.
	 */
	@NonNull
	public Location up()
	{
		if (mDepth < mStack.length - 1)
			mDepth++;
		return this;
	}

	@Override
	public String toString()
	{
		return mDepth < mStack.length ? mStack[mDepth].toString() : "?";
	}
}
