/*
 * Unlike Play services, which merges sources in its own service, this stub asks each enabled
 * LocationManager provider directly and hands every update on alone, as a one-location result.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for Google Play services location, a device service: locations come from Android's
 * {@link LocationManager}, from each of its enabled providers.
 */
@SuppressLint("MissingPermission")
public class FusedLocationProviderClient
{
	private static final Map<LocationCallback, LocationListener> sListeners = new HashMap<>();

	private final LocationManager mManager;

	FusedLocationProviderClient(Context context)
	{
		mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * @return the newest location that a provider knows, or null
	 */
	public Task<Location> getLastLocation()
	{
		Location last = null;
		for (String provider : mManager.getProviders(true))
		{
			Location location = mManager.getLastKnownLocation(provider);
			if (location != null && (last == null || location.getTime() > last.getTime()))
				last = location;
		}
		return new Task<>(last);
	}

	public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper)
	{
		removeLocationUpdates(callback);
		LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
		sListeners.put(callback, listener);
		for (String provider : mManager.getProviders(true))
			mManager.requestLocationUpdates(provider, request.getInterval(), request.getSmallestDisplacement(), listener,
					looper != null ? looper : Looper.myLooper());
		return new Task<>(null);
	}

	public Task<Void> removeLocationUpdates(LocationCallback callback)
	{
		LocationListener listener = sListeners.remove(callback);
		if (listener != null)
			mManager.removeUpdates(listener);
		return new Task<>(null);
	}
}
