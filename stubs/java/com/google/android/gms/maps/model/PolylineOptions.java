package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for Google Play services maps: what a new line shows.
 */
public final class PolylineOptions
{
	final List<LatLng> points = new ArrayList<>();
	float width;
	int color;

	public PolylineOptions width(float width)
	{
		this.width = width;
		return this;
	}

	public PolylineOptions color(int color)
	{
		this.color = color;
		return this;
	}

	public PolylineOptions add(LatLng point)
	{
		points.add(point);
		return this;
	}
}
