/*
 * Drives the cloud softphone's first run under Robolectric. Without provisioning the app opens
 * login. After a login, InitialActivity asks to download, then opens HomeActivity with the cloud's
 * theme and account. A failed download offers a retry, and a certificate error asks before going
 * on. setUp lays out a cloud in a temporary folder, and next and dialog read what each step
 * started or showed.
 */
package cz.dorvezo.cloudsoftphone;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.theme.Theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InitialActivityTest
{
	@Rule
	public TemporaryFolder cloud = new TemporaryFolder();

	@Before
	public void setUp() throws Exception
	{
		// The "cloud.folder" property points the app's downloads at the temporary folder, so each
		// subfolder stands for one cloud id.
		System.setProperty("cloud.folder", cloud.getRoot().getPath());
		// The "demo" folder holds a provisioning with account a1 titled "Office" and a theme.zip
		// that overrides the string call_through_contact. The login test checks both values after
		// the download.
		File demo = cloud.newFolder("demo");
		Files.write(new File(demo, "provisioning.xml").toPath(),
				"<provisioning><account><id>a1</id><title>Office</title></account></provisioning>".getBytes(StandardCharsets.UTF_8));
		// try-with-resources closes the stream, which finishes the zip archive. An archive left
		// unfinished could not be read back.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(demo, "theme.zip"))))
		{
			zip.putNextEntry(new ZipEntry("theme.xml"));
			zip.write("<theme><string name=\"call_through_contact\">Demo call-through</string></theme>".getBytes(StandardCharsets.UTF_8));
		}
	}

	@After
	public void tearDown()
	{
		// Clears the property so later tests in the same JVM do not read this test's folder.
		System.clearProperty("cloud.folder");
	}

	private static Intent next(InitialActivity activity)
	{
		// Robolectric removes each intent it returns from its queue, so a second call gives the
		// next one, or null when nothing else was started.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static AlertDialog dialog()
	{
		// Idles first so that a dialog posted to the main looper is showing before it is fetched.
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message(AlertDialog dialog)
	{
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void withoutProvisioningOpensLogin()
	{
		// No provisioning file has been written, so the activity is expected to hand over to
		// LoginActivity and finish.
		InitialActivity activity = Robolectric.buildActivity(InitialActivity.class).setup().get();

		assertEquals(LoginActivity.class.getName(), next(activity).getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loginThenThemeDownloadOpensTheProvisionedActivity()
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.cloud_id)).setText("demo");
		// Logging in with cloud id "demo" is expected to write a provisioning whose id is that
		// cloud id, then restart InitialActivity.
		login.findViewById(R.id.login).performClick();

		File provisioning = CloudphoneApplication.instance().getProvisioningFile();
		assertEquals("demo", Xml.load(provisioning).getAttribute("id"));
		assertEquals(InitialActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		InitialActivity activity = Robolectric.buildActivity(InitialActivity.class).setup().get();
		AlertDialog ask = dialog();
		assertEquals(activity.getString(R.string.download_rationale), message(ask));
		// The positive button accepts the download, which fetches the demo folder's provisioning
		// and theme.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals(HomeActivity.class.getName(), next(activity).getComponent().getClassName());
		assertTrue(CloudphoneContext.wasProvisioned());
		assertTrue(Application.isRunning());
		// The theme string and the account title both come from the files in the demo cloud
		// folder, which shows that both downloads were applied.
		assertEquals("Demo call-through", Theme.getString("@call_through_contact"));
		assertEquals("Office", Instance.Registration.getAccount("a1").getString("title"));
	}

	@Test
	public void provisionedStartGoesStraightToTheProvisionedActivityWithItsData() throws Exception
	{
		// With a provisioning file present and the app already marked provisioned, no dialog is
		// expected. The ACTION_VIEW data must reach HomeActivity unchanged.
		Files.write(CloudphoneApplication.instance().getProvisioningFile().toPath(), "<provisioning id=\"demo\"/>".getBytes(StandardCharsets.UTF_8));
		CloudphoneContext.onProvisioned();
		Uri data = Uri.parse("sip:100@example.test");

		InitialActivity activity = Robolectric.buildActivity(InitialActivity.class, new Intent(Intent.ACTION_VIEW, data)).setup().get();

		Intent next = next(activity);
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(data, next.getData());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void failedDownloadOffersRetryAndCancelAsksAgain() throws Exception
	{
		// The id "missing" has no folder in the cloud, so the download is expected to fail.
		Files.write(CloudphoneApplication.instance().getProvisioningFile().toPath(), "<provisioning id=\"missing\"/>".getBytes(StandardCharsets.UTF_8));
		InitialActivity activity = Robolectric.buildActivity(InitialActivity.class).setup().get();

		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog retry = dialog();
		assertEquals(activity.getString(R.string.download_retry), message(retry));
		// After a failure, no activity has started and the app is not marked provisioned.
		assertNull(next(activity));
		assertFalse(CloudphoneContext.wasProvisioned());

		// Cancelling the retry is expected to close the activity.
		retry.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void certificateErrorAsksAndAcceptingLetsTheDownloadPass() throws Exception
	{
		// The certificate file's first line is a subject and its second a reason. They match the
		// two arguments that the expected certificate_error message is built with.
		Files.write(new File(cloud.getRoot(), "demo/certificate.txt").toPath(), "CN=cloud.example.test\nexpired\n".getBytes(StandardCharsets.UTF_8));
		Files.write(CloudphoneApplication.instance().getProvisioningFile().toPath(), "<provisioning id=\"demo\"/>".getBytes(StandardCharsets.UTF_8));
		InitialActivity activity = Robolectric.buildActivity(InitialActivity.class).setup().get();

		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog certificate = dialog();
		assertEquals(activity.getString(R.string.certificate_error, "CN=cloud.example.test", "expired"), message(certificate));

		// Accepting the certificate does not finish this download. The test expects a retry dialog
		// first, and the retry then succeeds and opens HomeActivity.
		certificate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog retry = dialog();
		assertEquals(activity.getString(R.string.download_retry), message(retry));
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals(HomeActivity.class.getName(), next(activity).getComponent().getClassName());
	}
}
