package cz.dorvezo.cloudsoftphone;

import android.app.Activity;
import android.content.Intent;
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
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start (README): does the host's part under Robolectric. The application class that
 * the manifest names is created, the launcher activity is launched, and each activity it starts is
 * followed; each screen's visible texts are printed and the screen is written to
 * target/screens/n-Activity.png. Not run by the default suite.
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
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().visible().get();
		for (int n = 1; activity != null && n <= MAX_SCREENS; n++)
		{
			ShadowLooper.idleMainLooper();
			show(n, activity);
			Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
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
		decor.draw(new Canvas(bitmap));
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
