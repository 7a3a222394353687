/*
 * Robolectric tests of the cloud application's provisioning lifecycle: provider settings taken
 * from provisioning, reprovisioning from a cloud folder with a toast that reports the outcome, and
 * a requested reset that removes the provisioning file either when the library loads or when the
 * terminator runs. The helper provisioned() writes a provisioning file that names a cloud id and
 * only then calls start(), and most tests begin from it. The tests share the process-wide
 * "cloud.folder" system property, which one test sets and tearDown clears.
 */
package cz.dorvezo.cloudsoftphone.app;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cz.dorvezo.app.Provisioned;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CloudphoneApplicationTest
{
	/**
	 * Gives each test a new empty root. One test uses it as the cloud folder, where each cloud id
	 * is a subfolder holding its provisioning.xml.
	 */
	@Rule
	public TemporaryFolder cloud = new TemporaryFolder();

	@After
	public void tearDown()
	{
		// System properties outlive the test, so without this a later test would still point at a
		// temporary folder that has already been deleted.
		System.clearProperty("cloud.folder");
	}

	private static CloudphoneApplication provisioned(String cloudId) throws Exception
	{
		CloudphoneApplication app = CloudphoneApplication.instance();
		// The id is written into the provisioning file before start() runs, and this helper relies
		// on that order.
		Files.write(app.getProvisioningFile().toPath(), ("<provisioning id=\"" + cloudId + "\"/>").getBytes(StandardCharsets.UTF_8));
		CloudphoneApplication.start();
		return app;
	}

	@Test
	public void provisioningsGuiElementSetsTheSettingsThatOnlyTheProviderSets() throws Exception
	{
		// The gui element mixes settings that exist with an unknown name and a non-numeric
		// missedCount. The asserts check that the known values apply and that missedCount stays 0,
		// so bad entries are passed over without failing the start.
		Provisioned.start("", "<gui><isBusiness>1</isBusiness><supportEmail>help@example.test</supportEmail><showWifiFinder>true</showWifiFinder>"
				+ "<noSuchSetting>1</noSuchSetting><missedCount>many</missedCount></gui>");
		assertEquals("help@example.test", SoftphoneGuiContext.instance().supportEmail.get());
		assertTrue(SoftphoneGuiContext.instance().showWifiFinder.get());
		assertEquals(0, (int) SoftphoneGuiContext.instance().missedCount.get());

		// An answered call opened in CallActivity, for a provisioning that marks the user as
		// business, is expected to show the transfer button.
		CallEvent call = Instance.Calls.dial("sip:200@example.test", "a1", false);
		Instance.Remote.answer(call);
		CallActivity screen = Robolectric.buildActivity(CallActivity.class, new Intent(RuntimeEnvironment.getApplication(), CallActivity.class)
				.putExtra(CallActivity.EXTRA_EVENT_ID, call.getEventId())).setup().get();
		// Runs the UI work posted by setup before the button's visibility is read.
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, screen.findViewById(cz.dorvezo.gui.softphone.R.id.transfer_btn).getVisibility());
	}

	@Test
	public void reprovisioningAppliesTheCloudsProvisioningAndSaysSo() throws Exception
	{
		// With the cloud folder at the temporary root, the id "demo" resolves to the "demo"
		// subfolder created next.
		System.setProperty("cloud.folder", cloud.getRoot().getPath());
		File demo = cloud.newFolder("demo");
		Files.write(new File(demo, "provisioning.xml").toPath(), "<provisioning><account><id>a7</id></account></provisioning>".getBytes(StandardCharsets.UTF_8));
		CloudphoneApplication app = provisioned("demo");

		app.reprovision();
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.reprovisioning_success), ShadowToast.getTextOfLatestToast());
		// Success is checked both by the toast text and by account a7 from the cloud's file now
		// being known to the engine.
		assertTrue(Instance.Registration.getAccount("a7") != null);

		// Removing the cloud's file makes the second reprovision fail, so the latest toast must
		// switch to the failure string.
		new File(demo, "provisioning.xml").delete();
		app.reprovision();
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.reprovisioning_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void requestedResetForgetsTheProvisioningWhenTheLibraryLoads() throws Exception
	{
		CloudphoneApplication app = provisioned("demo");
		CloudphoneContext.onProvisioned();
		// With no reset requested, this call must leave the provisioning file in place.
		CloudphoneApplication.resetIfRequested();
		assertTrue(app.getProvisioningFile().exists());

		CloudphoneApplication.requestReset();
		// Clearing the library reference makes loadLibrary() load again, and that is where the
		// pending reset is expected to run. Afterwards the file, the provisioned flag, the
		// preferences and the "reset" flag in the "reset" shared preferences must all be gone or
		// false.
		Instance.library = null;
		CloudphoneApplication.loadLibrary();

		assertFalse(app.getProvisioningFile().exists());
		assertFalse(CloudphoneContext.wasProvisioned());
		assertNull(Instance.preferences);
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("reset", Context.MODE_PRIVATE).getBoolean("reset", false));
	}

	@Test
	public void requestedResetIsDoneAtTermination() throws Exception
	{
		CloudphoneApplication app = provisioned("demo");
		CloudphoneApplication.requestReset();
		System.gc();

		// The terminator is run directly, and idling the looper lets its posted work finish before
		// the file is checked.
		CloudphoneApplication.terminator.execute();
		ShadowLooper.idleMainLooper();

		assertFalse(app.getProvisioningFile().exists());
	}
}
