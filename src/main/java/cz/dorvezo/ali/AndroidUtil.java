package cz.dorvezo.ali;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.Arrays;

import cz.dorvezo.libsoftphone.permission.Permission;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Access to the Android side from anywhere: the current context (the topmost activity, else the
 * application), its resources and services, and the main thread.
 */
public final class AndroidUtil
{
	/**
	 * Handler of the main thread.
	 */
	public static final Handler handler = new Handler(Looper.getMainLooper());

	@Nullable private static Context sContext;
	@Nullable private static Context sApplicationContext;

	private AndroidUtil()
	{
	}

	/**
	 * Sets the current context, and the application context as the one it belongs to.
	 */
	public static void setContext(@NonNull Context context)
	{
		sContext = context;
		sApplicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static boolean hasContext()
	{
		return sContext != null;
	}

	@NonNull
	public static Context getContext()
	{
		if (sContext == null)
			throw new IllegalStateException("No context set");
		return sContext;
	}

	@NonNull
	public static Context getApplicationContext()
	{
		if (sApplicationContext == null)
			throw new IllegalStateException("No context set");
		return sApplicationContext;
	}

	@NonNull
	public static String getApplicationId()
	{
		return getApplicationContext().getPackageName();
	}

	@NonNull
	public static Resources getResources()
	{
		return getContext().getResources();
	}

	@NonNull
	public static String getString(@StringRes int resource)
	{
		return getResources().getString(resource);
	}

	/**
	 * @param resource a string, or plurals whose quantity is the first argument
	 */
	@NonNull
	public static String getString(int resource, Object... args)
	{
		Resources resources = getResources();
		if ("plurals".equals(resources.getResourceTypeName(resource)))
			return resources.getQuantityString(resource, ((Number) args[0]).intValue(), args);
		return resources.getString(resource, args);
	}

	@NonNull
	public static String[] getStringArray(int resource)
	{
		return getResources().getStringArray(resource);
	}

	public static boolean getBoolean(int resource)
	{
		return getResources().getBoolean(resource);
	}

	public static int getInteger(int resource)
	{
		return getResources().getInteger(resource);
	}

	public static int getColor(int resource)
	{
		return ContextCompat.getColor(getContext(), resource);
	}

	/**
	 * @return the dimension in whole pixels
	 */
	public static int getDimension(int resource)
	{
		return getResources().getDimensionPixelSize(resource);
	}

	@Nullable
	public static Drawable getDrawable(int resource)
	{
		return ContextCompat.getDrawable(getContext(), resource);
	}

	@Nullable
	public static Bitmap getBitmap(int resource)
	{
		Drawable drawable = getDrawable(resource);
		if (drawable == null)
			return null;
		if (drawable instanceof BitmapDrawable)
			return ((BitmapDrawable) drawable).getBitmap();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1), Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	@NonNull
	public static DisplayMetrics getDisplayMetrics()
	{
		return getResources().getDisplayMetrics();
	}

	public static int getScreenWidth()
	{
		return getDisplayMetrics().widthPixels;
	}

	@SuppressWarnings("unchecked")
	@Nullable
	public static <T> T getSystemService(@NonNull String name)
	{
		return (T) getApplicationContext().getSystemService(name);
	}

	@NonNull
	public static WindowManager getWindowManager()
	{
		return getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * @return the system property, or null when it is unset
	 */
	@Nullable
	public static String getSystemProperty(@NonNull String key)
	{
		try
		{
			String value = (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
			return TextUtils.isEmpty(value) ? null : value;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static boolean checkPermission(@NonNull String permission)
	{
		return ContextCompat.checkSelfPermission(getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * @return whether every permission of the set is granted
	 */
	public static boolean checkPermission(@NonNull Permission permissions)
	{
		for (String permission : permissions.getPermissionStrings())
			if (!checkPermission(permission))
				return false;
		return true;
	}

	/**
	 * @return whether this app is the device's default phone app
	 */
	public static boolean isCallApp()
	{
		if (Build.VERSION.SDK_INT < 23)
			return false;
		TelecomManager telecom = getSystemService(Context.TELECOM_SERVICE);
		return telecom != null && getApplicationId().equals(telecom.getDefaultDialerPackage());
	}

	/**
	 * @return whether a cellular call is going on
	 */
	public static boolean hasActiveGsmCall()
	{
		AudioManager audio = getSystemService(Context.AUDIO_SERVICE);
		return audio != null && audio.getMode() == AudioManager.MODE_IN_CALL;
	}

	public static void toast(boolean longDuration, @NonNull String text)
	{
		Toast.makeText(getContext(), text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	public static void toast(boolean longDuration, @StringRes int resource, Object... args)
	{
		toast(longDuration, getString(resource, args));
	}

	/**
	 * Runs the runnable on the main thread and returns when it has run.
	 */
	public static void rendezvous(@NonNull Runnable runnable)
	{
		rendezvous(handler, runnable);
	}

	/**
	 * Runs the runnable on the handler's thread and returns when it has run.
	 */
	public static void rendezvous(@NonNull Handler target, @NonNull Runnable runnable)
	{
		if (target.getLooper() == Looper.myLooper())
		{
			runnable.run();
			return;
		}
		CountDownLatch done = new CountDownLatch(1);
		target.post(() -> {
			try
			{
				runnable.run();
			}
			finally
			{
				done.countDown();
			}
		});
		try
		{
			done.await();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * @return an element of that name with one child element per entry, the value as its text
	 */
	@NonNull
	public static Xml toXml(@NonNull String root, @NonNull Map<String, String> values)
	{
		Xml xml = new Xml(root);
		for (Map.Entry<String, String> entry : values.entrySet())
			xml.addChild(new Xml(entry.getKey())).setValue(entry.getValue());
		return xml;
	}

	public static <T> T coalesce(@Nullable T value, T fallback)
	{
		return value != null ? value : fallback;
	}

	public static boolean equals(@Nullable Object a, @Nullable Object b)
	{
		return a == null ? b == null : a.equals(b);
	}

	public static <T> boolean contains(@NonNull T[] array, @Nullable T value)
	{
		return Arrays.asList(array).contains(value);
	}
}
