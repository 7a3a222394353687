/*
 * Robolectric tests for the welcome wizard that HomeActivity starts on first run. They walk the
 * EULA page, three permission pages and a battery-optimization page. The tests cover granting
 * everything, having no screen for the battery exemption, and refusing a permission. next clicks
 * the page button and answer replies to the page's permission request, so each test is a sequence
 * of these calls in page order.
 */
package cz.dorvezo.softphone.wizard;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeWizardActivityTest
{
	private WelcomeWizardActivity mWizard;

	@Before
	public void setUp() throws Exception
	{
		// The provisioning file is written before HomeActivity is built, and HomeActivity then
		// starts the wizard as its next activity.
		Files.write(new File(Application.Path.data(), "provisioning.xml").toPath(),
				"<provisioning id=\"demo\"><account><id>a1</id></account></provisioning>".getBytes(StandardCharsets.UTF_8));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Intent wizard = shadowOf(home).getNextStartedActivity();
		assertEquals(WelcomeWizardActivity.class.getName(), wizard.getComponent().getClassName());
		mWizard = Robolectric.buildActivity(WelcomeWizardActivity.class, wizard).setup().get();
	}

	private String next()
	{
		Button next = mWizard.findViewById(R.id.next);
		// The label is read before the click, because the click can move to a page with a
		// different label.
		String label = next.getText().toString();
		next.performClick();
		ShadowLooper.idleMainLooper();
		return label;
	}

	/**
	 * Answers the permission request of the page shown, as the user would.
	 */
	private void answer(boolean grant)
	{
		String[] requested = shadowOf(mWizard).getLastRequestedPermission().requestedPermissions;
		if (grant)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(requested);
		int[] results = new int[requested.length];
		java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		mWizard.onRequestPermissionsResult(shadowOf(mWizard).getLastRequestedPermission().requestCode, requested, results);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void grantingEveryPermissionWalksToTheEndAndLaterStartsSkipIt()
	{
		assertEquals("I agree", next());
		assertTrue(GuiContext.instance().eulaAgreed.get());
		for (int page = 0; page < 3; page++)
		{
			assertEquals("Next", next());
			answer(true);
		}
		// A settings activity is registered with a filter for the battery-optimization action on
		// the package scheme, so the wizard's intent resolves. Without it, the second test shows
		// that Next ends the wizard.
		ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.BatteryOptimization");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(settings);
		IntentFilter filter = new IntentFilter(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("package");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(settings, filter);
		next();
		Intent battery = shadowOf(mWizard).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
		shadowOf(mWizard).receiveResult(battery, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();

		assertTrue(mWizard.isFinishing());
		assertEquals(WelcomeWizardActivity.PERMISSION_CONST, (int) SoftphoneGuiContext.instance().wizardDone.get());
		// The queue is cleared so the null check below concerns only the new HomeActivity.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void withNoScreenForTheBatteryExemptionNextEndsTheWizard()
	{
		next();
		for (int page = 0; page < 3; page++)
		{
			next();
			answer(true);
		}
		assertEquals("Next", next());
		assertTrue(mWizard.isFinishing());
	}

	@Test
	public void refusingAPermissionIsClarifiedAndTheWizardGoesOn()
	{
		// The app is reported as already ignoring battery optimizations.
		shadowOf((PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE))
				.setIgnoringBatteryOptimizations(RuntimeEnvironment.getApplication().getPackageName(), true);
		next();
		next();
		// The pages are the EULA, then the first permission page, whose request is refused.
		answer(false);
		ClarificationDialog clarification = (ClarificationDialog) mWizard.getSupportFragmentManager().findFragmentByTag("clarification");
		clarification.getView().findViewById(R.id.left).performClick();
		ShadowLooper.idleMainLooper();
		// The left button of the clarification dialog moves the pager to index 2.
		assertEquals(2, ((android.support.v4.view.ViewPager) mWizard.findViewById(R.id.pager)).getCurrentItem());

		mWizard.onBackPressed();
		// Back goes one page back without finishing the wizard.
		assertEquals(1, ((android.support.v4.view.ViewPager) mWizard.findViewById(R.id.pager)).getCurrentItem());
		assertTrue(!mWizard.isFinishing());
	}
}
