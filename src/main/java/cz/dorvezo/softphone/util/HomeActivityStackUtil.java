package cz.dorvezo.softphone.util;

import cz.dorvezo.app.Activity;
import cz.dorvezo.softphone.app.HomeActivity;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Application-wide singleton used to customize {@link cz.dorvezo.softphone.app.HomeActivity} back stack behavior.
 */
public class HomeActivityStackUtil
{
	public static final String URI_CALL_TAG = "uri_call_tag";
	public static final String INTENT_TAG = "intent_tag";
	private static final int MODE_IDLE = 0;
	private static final int MODE_CALL = 1;

	/**
	 * Holds the singleton. If create() returned null, it holds sInstance itself as a marker, so
	 * creation is not retried.
	 */
	private static final AtomicReference<Object> sInstance = new AtomicReference<>();

	public static HomeActivityStackUtil instance()
	{
		// Double-checked lazy init. The unlocked read avoids locking once a value is set, and the
		// second read under the lock keeps two threads from both creating an instance.
		Object result = sInstance.get();
		if (result == null) {
			synchronized (sInstance) {
				result = sInstance.get();
				if (result == null) {
					result = create();
					if (result == null) {
						result = sInstance;
					}
					sInstance.set(result);
				}
			}
		}
		// The marker is mapped back to null for callers.
		return result == sInstance ? null : (HomeActivityStackUtil)result;
	}


	private static HomeActivityStackUtil create()
	{
		return new HomeActivityStackUtil();
	}


	private int mMode = MODE_IDLE;

	private HomeActivityStackUtil() {}

	/**
	 * Should be called after a call initiated from a URI has been added.
	 */
	public void onUriCallAdded()
	{
		// Only the idle state moves to call mode; repeated calls while already in call mode change
		// nothing.
		if (mMode == MODE_IDLE) {
			mMode = MODE_CALL;
		}
	}

	/**
	 * Moves {@link HomeActivity} to the background if the back stack was initiated by making call,
	 * then resets the mode.
	 */
	public void handleHomeActivity()
	{
		// HomeActivity is hidden only when a URI call set call mode. reset() runs either way, so
		// the next call does nothing until onUriCallAdded is called again.
		if (mMode == MODE_CALL) {
			hideHomeActivity();
		}
		reset();
	}

	/**
	 * Helper for hiding {@link HomeActivity}.
	 */
	private void hideHomeActivity()
	{
		Activity activity = Activity.getLast(HomeActivity.class);
		if (activity != null) {
			// With true, the whole task goes to the back even when this activity is not the task
			// root.
			activity.moveTaskToBack(true);
		}
	}


	public void reset()
	{
		mMode = MODE_IDLE;
	}


	public boolean isActive()
	{
		return mMode == MODE_CALL;
	}
}
