package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

/**
 * STAND-IN for Google Play services maps: the map's view on the earth.
 */
public final class Projection
{
	private final VisibleRegion mRegion;

	Projection(VisibleRegion region)
	{
		mRegion = region;
	}

	public VisibleRegion getVisibleRegion()
	{
		return mRegion;
	}
}
