package com.google.android.gms.maps;

/**
 * STAND-IN for Google Play services maps: the map's own controls.
 */
public final class UiSettings
{
	/**
	 * The map draws nothing here, so it has no button to show or hide.
	 */
	public void setMyLocationButtonEnabled(boolean enabled)
	{
	}
}
