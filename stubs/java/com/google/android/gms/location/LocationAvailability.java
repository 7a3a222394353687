package com.google.android.gms.location;

/**
 * STAND-IN for Google Play services location: whether locations can be had; the stand-in never
 * reports it.
 */
public final class LocationAvailability
{
	private LocationAvailability()
	{
	}
}
