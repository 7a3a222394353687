/*
 * Follows Instance.State through HomeActivity's lifecycle on the looper's paused clock. The state
 * is Active within 50 ms of setup and still Active 3 s after the activity stops. It becomes
 * Background by 4 s after the stop and None within 4 s of destroy.
 */
package cz.dorvezo.libsoftphone.support;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.app.HomeActivity;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ActivityListTest
{
	@Test
	public void reportsForegroundQuicklyAndBackgroundAfterItsDelay()
	{
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		// Passing a duration advances the looper's clock, so delayed posts up to that point run.
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		assertEquals(Instance.State.Active, Instance.State.get());

		home.pause().stop();
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		assertEquals(Instance.State.Active, Instance.State.get());
		// Together with the 3000 ms check above, this pins the switch to Background between 3 and
		// 4 seconds after the stop.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertEquals(Instance.State.Background, Instance.State.get());

		home.destroy();
		// The move to None is allowed up to the 4 s that the clock is advanced here.
		ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
		assertEquals(Instance.State.None, Instance.State.get());
	}
}
