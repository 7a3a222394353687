package cz.dorvezo.ali;

import android.support.annotation.NonNull;

import java.util.Locale;

/**
 * Logger of one class. Messages are printf-style formats ({@link java.util.Formatter}: %s, %d,
 * %H, ...); a message given without arguments is logged as it is.
 */
public class Log
{
	@NonNull private final String mTag;

	public Log(@NonNull Class<?> cls)
	{
		mTag = cls.getSimpleName();
	}

	public void debug(@NonNull String format, Object... args)
	{
		android.util.Log.d(mTag, format(format, args));
	}

	public void info(@NonNull String format, Object... args)
	{
		android.util.Log.i(mTag, format(format, args));
	}

	public void warning(@NonNull String format, Object... args)
	{
		android.util.Log.w(mTag, format(format, args));
	}

	public void error(@NonNull String format, Object... args)
	{
		android.util.Log.e(mTag, format(format, args));
	}

	/**
	 * A failure: something that should never happen.
	 */
	public void fail(@NonNull String format, Object... args)
	{
		android.util.Log.e(mTag, "FAIL: " + format(format, args));
	}

	public void fail(@NonNull Location location, @NonNull Throwable e)
	{
		android.util.Log.e(mTag, "FAIL at " + location, e);
	}

	@NonNull
	private static String format(@NonNull String format, Object... args)
	{
		if (args == null || args.length == 0)
			return format;
		try
		{
			return String.format(Locale.US, format, args);
		}
		catch (RuntimeException e)
		{
			return format + " (bad format: " + e + ")";
		}
	}
}
