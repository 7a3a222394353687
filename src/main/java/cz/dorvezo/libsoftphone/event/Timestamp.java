package cz.dorvezo.libsoftphone.event;

import android.support.annotation.NonNull;

import java.util.Date;

/**
 * A point in time, in microseconds since the epoch.
 */
public class Timestamp implements Comparable<Timestamp>
{
	public final long value;

	public Timestamp(long microseconds)
	{
		value = microseconds;
	}

	@NonNull
	public static Timestamp fromMicroseconds(long microseconds)
	{
		return new Timestamp(microseconds);
	}

	private static long sLast;

	/**
	 * @return the time now; each one later than the one before, so that events keep their order
	 */
	@NonNull
	public static synchronized Timestamp now()
	{
		sLast = Math.max(System.currentTimeMillis() * 1000, sLast + 1);
		return new Timestamp(sLast);
	}

	public long toMicroseconds()
	{
		return value;
	}

	public long toMilliseconds()
	{
		return value / 1000;
	}

	@NonNull
	public Date toDate()
	{
		return new Date(toMilliseconds());
	}

	@Override
	public int compareTo(@NonNull Timestamp other)
	{
		return Long.compare(value, other.value);
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof Timestamp && ((Timestamp) other).value == value;
	}

	@Override
	public int hashCode()
	{
		return Long.valueOf(value).hashCode();
	}
}
