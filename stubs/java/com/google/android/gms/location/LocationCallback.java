package com.google.android.gms.location;

/**
 * STAND-IN for Google Play services location: told of location updates.
 */
public abstract class LocationCallback
{
	public void onLocationResult(LocationResult result)
	{
	}

	public void onLocationAvailability(LocationAvailability availability)
	{
	}
}
