package com.google.android.gms.maps.model;

/**
 * STAND-IN for Google Play services maps (see {@link com.google.android.gms.maps.GoogleMap}): a
 * point in degrees.
 */
public final class LatLng
{
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude)
	{
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
