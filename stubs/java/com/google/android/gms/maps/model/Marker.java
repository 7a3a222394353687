package com.google.android.gms.maps.model;

import java.util.List;

/**
 * STAND-IN for Google Play services maps: a marker that the map keeps until it is removed.
 */
public final class Marker
{
	private final List<Marker> mMap;
	private final MarkerOptions mOptions;
	private Object mTag;

	public Marker(List<Marker> map, MarkerOptions options)
	{
		mMap = map;
		mOptions = options;
	}

	public String getTitle()
	{
		return mOptions.title;
	}

	public void setTag(Object tag)
	{
		mTag = tag;
	}

	public Object getTag()
	{
		return mTag;
	}

	public void remove()
	{
		mMap.remove(this);
	}
}
