package cz.dorvezo.ali;

import android.support.annotation.NonNull;

import java.util.Locale;

/**
 * Logger of one class. Messages are printf-style formats ({@link java.util.Formatter}: %s, %d,
 * %H, ...); a message given without arguments is logged as it is.
 */
public class Log
{
	@NonNull public final String tag;

	public Log(@NonNull Class<?> cls)
	{
		tag = cls.getSimpleName();
	}

	public void debug(@NonNull String format, Object... args)
	{
		android.util.Log.d(tag, format(format, args));
	}

	public void info(@NonNull String format, Object... args)
	{
		android.util.Log.i(tag, format(format, args));
	}

	public void warning(@NonNull String format, Object... args)
	{
		android.util.Log.w(tag, format(format, args));
	}

	public void error(@NonNull String format, Object... args)
	{
		android.util.Log.e(tag, format(format, args));
	}

	/**
	 * A failure: something that should never happen.
	 */
	public void fail(@NonNull String format, Object... args)
	{
		android.util.Log.e(tag, "FAIL: " + format(format, args));
	}

	public void fail(@NonNull Location location, @NonNull Throwable e)
	{
		android.util.Log.e(tag, "FAIL at " + location, e);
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
