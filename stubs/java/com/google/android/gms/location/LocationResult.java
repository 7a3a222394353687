package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

/**
 * STAND-IN for Google Play services location: the locations of one update.
 */
public final class LocationResult
{
	private final List<Location> mLocations;

	private LocationResult(List<Location> locations)
	{
		mLocations = locations;
	}

	public static LocationResult create(List<Location> locations)
	{
		return new LocationResult(locations);
	}

	public Location getLastLocation()
	{
		return mLocations.isEmpty() ? null : mLocations.get(mLocations.size() - 1);
	}
}
