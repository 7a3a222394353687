package com.google.android.gms.location;

/**
 * STAND-IN for Google Play services location: how often updates are asked for.
 */
public final class LocationRequest
{
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	private long mInterval = 3600000;
	private float mSmallestDisplacement;

	public static LocationRequest create()
	{
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis)
	{
		mInterval = millis;
		return this;
	}

	/**
	 * The fastest rate only limits the locations that other apps' requests bring, and there are
	 * none here.
	 */
	public LocationRequest setFastestInterval(long millis)
	{
		return this;
	}

	public LocationRequest setSmallestDisplacement(float metres)
	{
		mSmallestDisplacement = metres;
		return this;
	}

	/**
	 * Locations come from every provider that Android's LocationManager has, whatever the
	 * priority.
	 */
	public LocationRequest setPriority(int priority)
	{
		return this;
	}

	public long getInterval()
	{
		return mInterval;
	}

	public float getSmallestDisplacement()
	{
		return mSmallestDisplacement;
	}
}
