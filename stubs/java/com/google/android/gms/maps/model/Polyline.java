package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for Google Play services maps: a line that the map keeps until it is removed.
 */
public final class Polyline
{
	private final List<Polyline> mMap;
	private final PolylineOptions mOptions;

	public Polyline(List<Polyline> map, PolylineOptions options)
	{
		mMap = map;
		mOptions = options;
	}

	public List<LatLng> getPoints()
	{
		return new ArrayList<>(mOptions.points);
	}

	public void remove()
	{
		mMap.remove(this);
	}
}
