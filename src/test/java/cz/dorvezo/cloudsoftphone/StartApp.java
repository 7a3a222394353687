package cz.dorvezo.cloudsoftphone;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The app's start (README): does the host's part under Robolectric. The application class that
 * the manifest names is created, the launcher activity is launched, and each activity it starts is
 * followed; each screen's visible texts are printed and the screen is written to
 * target/screens/n-Activity.png. Not run by the default suite.
 * <p>
 * Inputs, as system properties: "provisioning", a provisioning file the app is installed with;
 * "cloud.folder", the provider's cloud (read by the engine stand-in); "cloud.id", typed into the
 * login screen; "dial", a number dialled on the home screen's keypad. A dialog that a screen
 * shows is answered with its positive button.
 */
@RunWith(StartApp.Host.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp
{
	private static final String APPLICATION = "cz.dorvezo.cloudsoftphone.app.CloudphoneApplication";
	private static final String LAUNCHER = "cz.dorvezo.cloudsoftphone.InitialActivity";
	private static final int MAX_SCREENS = 8;

	/** Says in one line that the app can't start while its application class or launcher is out of the build. */
	public static class Host extends RobolectricTestRunner
	{
		public Host(Class<?> testClass) throws InitializationError
		{
			super(testClass);
		}

		@Override
		public void run(RunNotifier notifier)
		{
			for (String name : new String[] { APPLICATION, LAUNCHER })
			{
				if (getClass().getClassLoader().getResource(name.replace('.', '/') + ".class") == null)
				{
					String line = "The app can't start yet: " + name + " is not in the build";
					System.out.println(line);
					notifier.fireTestFailure(new Failure(getDescription(), new IllegalStateException(line)));
					return;
				}
			}
			super.run(notifier);
		}
	}

	@Test
	public void start() throws Exception
	{
		Class<? extends Activity> launcher = Class.forName(LAUNCHER).asSubclass(Activity.class);
		String provisioning = System.getProperty("provisioning");
		if (provisioning != null)
		{
			File data = RuntimeEnvironment.getApplication().getDir("data", Context.MODE_PRIVATE);
			Files.copy(new File(provisioning).toPath(), new File(data, "provisioning.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().visible().get();
		for (int n = 1; activity != null && n <= MAX_SCREENS; n++)
		{
			ShadowLooper.idleMainLooper();
			show(n, activity);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && dialog instanceof AlertDialog)
			{
				System.out.println("   dialog, answered with its positive button:");
				printTexts(dialog.getWindow().getDecorView());
				((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				ShadowLooper.idleMainLooper();
			}
			int cloudIdField = activity.getResources().getIdentifier("cloud_id", "id", activity.getPackageName());
			String cloudId = System.getProperty("cloud.id");
			if (cloudId != null && activity.findViewById(cloudIdField) != null)
			{
				System.out.println("   logging in with cloud id " + cloudId);
				((TextView) activity.findViewById(cloudIdField)).setText(cloudId);
				activity.findViewById(activity.getResources().getIdentifier("login", "id", activity.getPackageName())).performClick();
				ShadowLooper.idleMainLooper();
			}
			String dial = System.getProperty("dial");
			int dialButton = activity.getResources().getIdentifier("dial_btn", "id", activity.getPackageName());
			if (dial != null && activity.findViewById(dialButton) != null)
			{
				System.out.println("   dialling " + dial);
				System.clearProperty("dial");
				((TextView) activity.findViewById(activity.getResources().getIdentifier("number", "id", activity.getPackageName()))).setText(dial);
				activity.findViewById(dialButton).performClick();
				ShadowLooper.idleMainLooper();
			}
			// the next screen: the latest started activity, past permission requests (no component)
			Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
			while (next != null && next.getComponent() == null)
				next = Shadows.shadowOf(activity).getNextStartedActivity();
			if (next == null)
				next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			activity = null;
			if (next != null && next.getComponent() != null)
			{
				Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				activity = Robolectric.buildActivity(type, next).setup().visible().get();
			}
		}
	}

	private static void show(int n, Activity activity) throws Exception
	{
		View decor = activity.getWindow().getDecorView();
		String name = activity.getClass().getSimpleName();
		System.out.println("== screen " + n + ": " + name);
		printTexts(decor);
		int w = Math.max(decor.getWidth(), 1);
		int h = Math.max(decor.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			// the dialog has a window of its own: drawn on top, centred
			View dialogDecor = dialog.getWindow().getDecorView();
			canvas.drawColor(0x66000000);
			canvas.translate((w - dialogDecor.getWidth()) / 2f, (h - dialogDecor.getHeight()) / 2f);
			dialogDecor.draw(canvas);
		}
		File out = new File("target/screens/" + n + "-" + name + ".png");
		out.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(out))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("   written to " + out.getAbsolutePath());
	}

	private static void printTexts(View view)
	{
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("   " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
