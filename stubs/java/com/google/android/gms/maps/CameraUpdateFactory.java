package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * STAND-IN for Google Play services maps: makes camera moves.
 */
public final class CameraUpdateFactory
{
	private CameraUpdateFactory()
	{
	}

	public static CameraUpdate newCameraPosition(CameraPosition position)
	{
		return new CameraUpdate(position);
	}
}
