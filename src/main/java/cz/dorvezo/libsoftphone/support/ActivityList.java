/*
 * Tracks the app's activities in three lists, newest first, according to the state each activity
 * reports, and derives the highest state among them. After every change, and after each screen
 * on/off broadcast, it schedules itself on AndroidUtil.handler, so that run() pushes that highest
 * state into Instance.State. The delay debounces bursts of changes. While the screen is off, the
 * derived state is capped at Background. The most recent tracked activity is also installed as the
 * AndroidUtil context.
 */
package cz.dorvezo.libsoftphone.support;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.view.Display;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.support.ReverseListIterator;
import cz.dorvezo.libsoftphone.Instance;

import java.util.LinkedList;
import java.util.List;

/**
 * Class to keep track of current and created activities and decide
 * running Instance::State.
 */
@UiThread
public class ActivityList implements Runnable {
	private static final Log LOG = new Log(ActivityList.class);

	/**
	 * Chosen once at class load: SDK 20 and later read the default display's state, and older
	 * releases ask PowerManager.
	 */
	public static final Api16 API = Build.VERSION.SDK_INT >= 20
			? new Api20() : new Api16();

	public interface Interface {
		/**
		 * @return Tracked activity current state.
		 */
		@UiThread @NonNull Instance.State getState();
	}

	public interface Action {
		void run(@NonNull Activity activity);
	}

	public class ScreenReceiver extends BroadcastReceiver {
		public ScreenReceiver() {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);

			// Registration happens as soon as the ActivityList is constructed, so screen
			// broadcasts start arriving immediately.
			AndroidUtil.getApplicationContext().registerReceiver(this, filter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Re-reads the screen state instead of trusting the intent's action, then reschedules
			// the state evaluation.
			mScreenOn = API.isScreenOn();
			post();
		}
	}

	/**
	 * Each list holds activities newest first, because update() always inserts at index 0.
	 */
	private final List<Activity> mBackground = new LinkedList<>();
	private final List<Activity> mInactive = new LinkedList<>();
	private final List<Activity> mActive = new LinkedList<>();

	/**
	 * Initialized before mScreenReceiver is created, so the flag is valid before any broadcast can
	 * change it.
	 */
	private boolean mScreenOn = API.isScreenOn();
	private final ScreenReceiver mScreenReceiver = new ScreenReceiver();

	@Override
	public void run() {
		// A null Instance.preferences is treated as shutdown, and the state is left untouched.
		if (Instance.preferences == null) {
			return; // At shutdown
		}

		Instance.State activityState = getHighest();
		Instance.State sdkState = Instance.State.get();

		LOG.info("Activities:%s SDK:%s", activityState, sdkState);
		Instance.State.update(activityState);
	}

	/**
	 * Moves the activity between the lists according to its reported state, assuming legal
	 * transitions. None only removes it from mBackground, and Background only takes it from
	 * mInactive. For example, an Active activity that reports Inactive is not in mBackground, so
	 * it is removed from mActive and put at the front of mInactive.
	 */
	public <T extends Activity & Interface> void update(@NonNull T activity) {
		switch (activity.getState()) {
			case None:
				mBackground.remove(activity);
				break;

			case Background:
				mInactive.remove(activity);
				mBackground.add(0, activity);
				break;

			case Inactive:
				// If it is not in background, it is in active
				if (!mBackground.remove(activity)) {
					mActive.remove(activity);
				}

				mInactive.add(0, activity);
				break;

			case Active:
				mInactive.remove(activity);
				mActive.add(0, activity);
				break;
		}

		// Runs before the shutdown check, so the context still falls back to the application
		// context once the last activity is gone.
		AndroidUtil.setContext(AndroidUtil.coalesce(getLast(),
				AndroidUtil.getApplicationContext()));
		if (Instance.preferences == null) {
			return; // At shutdown
		}

		post();
	}

	public void post() {
		// Removing any pending run first means repeated calls collapse into a single run, which
		// happens one delay after the last call.
		AndroidUtil.handler.removeCallbacks(this);

		// Uses 50 ms when the highest state satisfies is(Inactive), and 4000 ms otherwise.
		if (getHighest().is(Instance.State.Inactive)) {
			AndroidUtil.handler.postDelayed(this, 50);
		} else {
			AndroidUtil.handler.postDelayed(this, 4000);
		}
	}

	@NonNull public Instance.State getHighest() {
		// Screen off wins over every list. For example, one Active activity with the screen off
		// yields Background.
		if (!mScreenOn) {
			return isEmpty() ? Instance.State.None : Instance.State.Background;
		} else if (!mActive.isEmpty()) {
			return Instance.State.Active;
		} else if (!mInactive.isEmpty()) {
			return Instance.State.Inactive;
		} else if (!mBackground.isEmpty()) {
			return Instance.State.Background;
		} else {
			return Instance.State.None;
		}
	}

	/**
	 * Visits Active, then Inactive, then Background, newest first within each list.
	 */
	public void forEach(@NonNull Action action) {
		for (Activity activity : mActive) {
			action.run(activity);
		}

		for (Activity activity : mInactive) {
			action.run(activity);
		}

		for (Activity activity : mBackground) {
			action.run(activity);
		}
	}

	/**
	 * Returns the most recently updated activity from the highest non-empty list, or null when
	 * nothing is tracked.
	 */
	@Nullable public Activity getLast() {
		if (!mActive.isEmpty()) {
			return mActive.get(0);
		} else if (!mInactive.isEmpty()) {
			return mInactive.get(0);
		} else if (!mBackground.isEmpty()) {
			return mBackground.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Scans in the same order as forEach and returns the first activity of the given class.
	 */
	@Nullable public <T extends Activity> T getLast(@NonNull Class<T> cls) {
		for (Activity activity : mActive) {
			if (cls.isInstance(activity)) {
				return cls.cast(activity);
			}
		}

		for (Activity activity : mInactive) {
			if (cls.isInstance(activity)) {
				return cls.cast(activity);
			}
		}

		for (Activity activity : mBackground) {
			if (cls.isInstance(activity)) {
				return cls.cast(activity);
			}
		}

		return null;
	}

	public boolean isAnyActive() {
		return !mActive.isEmpty();
	}

	public boolean isEmpty() {
		return mBackground.isEmpty() && mInactive.isEmpty() &&
				mActive.isEmpty();
	}

	public void finishAll() {
		// Background activities are finished first and active ones last, each list walked through
		// ReverseListIterator.
		for (Activity activity : new ReverseListIterator<>(mBackground)) {
			activity.finish();
		}

		for (Activity activity : new ReverseListIterator<>(mInactive)) {
			activity.finish();
		}

		for (Activity activity : new ReverseListIterator<>(mActive)) {
			activity.finish();
		}
	}

	private void illegalStateChange(@NonNull Activity activity) {
		String state = mBackground.contains(activity) ? "was in background" :
				mInactive.contains(activity) ? "was inactive" :
						mActive.contains(activity) ? "was active" :
								"was not created or already destroyed";
		LOG.fail("Activity %s changed state in an illegal way; %s",
				activity, state);
	}

	public static class Api16 {
		@SuppressWarnings({"RedundantIfStatement", "deprecation"})
		public boolean isScreenOn() {
			PowerManager manager = AndroidUtil.getSystemService(Context.POWER_SERVICE);
			// Reports off when the PowerManager service is unavailable.
			if (manager != null && manager.isScreenOn()) {
				return true;
			} else {
				return false;
			}
		}
	}

	@TargetApi(20)
	public static class Api20 extends Api16 {
		@Override
		public boolean isScreenOn() {
			// Only STATE_ON counts as on, so other display states such as doze read as off.
			return AndroidUtil.getWindowManager().getDefaultDisplay()
					.getState() == Display.STATE_ON;
		}
	}
}
