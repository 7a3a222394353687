package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * STAND-IN for Google Play services maps: a marker's icon.
 */
public final class BitmapDescriptor
{
	public final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}
}
