package com.google.android.gms.maps;

/**
 * STAND-IN for Google Play services maps: the map's own controls.
 */
public final class UiSettings
{
	boolean myLocationButtonEnabled = true;

	public void setMyLocationButtonEnabled(boolean enabled)
	{
		myLocationButtonEnabled = enabled;
	}
}
