package com.google.android.gms.location;

import android.content.Context;

/**
 * STAND-IN for Google Play services location: hands out the location client.
 */
public final class LocationServices
{
	private LocationServices()
	{
	}

	public static FusedLocationProviderClient getFusedLocationProviderClient(Context context)
	{
		return new FusedLocationProviderClient(context);
	}
}
