package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * STAND-IN for Google Play services maps: a fragment whose blank view holds a {@link GoogleMap}.
 */
public class SupportMapFragment extends Fragment
{
	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = new FrameLayout(inflater.getContext());
		mMap = new GoogleMap(view);
		return view;
	}

	/**
	 * Hands the map on from the main thread's queue, once the view is made.
	 */
	public void getMapAsync(OnMapReadyCallback callback)
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			if (mMap != null)
				callback.onMapReady(mMap);
			else
				getMapAsync(callback);
		});
	}
}
