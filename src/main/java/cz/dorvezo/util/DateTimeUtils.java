/*
 * Formats a count of seconds as a clock-style duration, and compares two dates by calendar day in
 * the default time zone.
 */
package cz.dorvezo.util;

import android.support.annotation.NonNull;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateTimeUtils
{
	public enum FormatType
	{
		/** Digits: "m:ss", or "h:mm:ss" from an hour on */
		Number
	}

	public DateTimeUtils()
	{
	}

	@NonNull
	public static String formatDuration(long seconds)
	{
		return formatDuration(seconds, FormatType.Number);
	}

	@NonNull
	public static String formatDuration(long seconds, @NonNull FormatType type)
	{
		// Example: 3725 s gives 1 h, 2 min and 5 s, so "1:02:05"; 125 s gives "2:05". The minutes
		// wrap at 60 only in the hour form.
		long hours = seconds / 3600;
		long minutes = seconds / 60 % 60;
		long rest = seconds % 60;
		// Locale.US keeps the digits ASCII whatever the app's locale is.
		return hours > 0
				? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, rest)
				: String.format(Locale.US, "%d:%02d", minutes, rest);
	}

	public static boolean isSameDay(@NonNull Date a, @NonNull Date b)
	{
		Calendar first = Calendar.getInstance();
		first.setTime(a);
		Calendar second = Calendar.getInstance();
		second.setTime(b);
		// Year together with day of year identifies one day; both calendars use the default time
		// zone.
		return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
				&& first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
	}
}
