package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * STAND-IN for Google Play services maps: makes marker icons.
 */
public final class BitmapDescriptorFactory
{
	private BitmapDescriptorFactory()
	{
	}

	public static BitmapDescriptor fromBitmap(Bitmap bitmap)
	{
		return new BitmapDescriptor(bitmap);
	}
}
