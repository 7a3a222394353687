/*
 * Streams high-accuracy location fixes from the fused location provider to a callback, which by
 * default passes each fix to Instance.System.setLocation. start checks permission, creates the
 * client and registers this object for updates; onLocationResult then runs per result; stop
 * unregisters and clears both fields. onLocationResult relies on the mCallback that start stored.
 */
package cz.dorvezo.libsoftphone.internal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.location.Location;
import android.support.annotation.NonNull;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Pointer;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.permission.Permission;

public class LocationManager extends LocationCallback {
    private Callback mCallback;

    /**
     * Coarse and fine location checked together; if checkPermission rejects them, start returns
     * false without registering anything.
     */
    private static final Permission PERMISSION = Permission.fromStrings(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    );

    private FusedLocationProviderClient mClient;

    @SuppressLint("MissingPermission")
    public boolean start(@NonNull Callback callback) {
        if (!AndroidUtil.checkPermission(PERMISSION)) {
            return false;
        }

        mCallback = callback;
        mClient = LocationServices.getFusedLocationProviderClient(AndroidUtil.getContext());

        // Asks for fixes every 500 ms, and never faster than 500 ms, at high accuracy.
        LocationRequest request = LocationRequest
            .create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(500)
            .setFastestInterval(500);

        mClient.requestLocationUpdates(request, this, null);

        return true;
    }

    public void stop() {
        if (mClient != null) {
            mClient.removeLocationUpdates(this);
        }

        // Cleared even when mClient was null, so calling stop twice or before start only resets
        // the fields.
        mClient = null;
        mCallback = null;
    }

    @Override
    public void onLocationResult(@NonNull LocationResult locationResult) {
        // The newest fix in the result is used; a null fix is reported as an unknown location.
        Location location = locationResult.getLastLocation();
        if (location == null) {
            mCallback.onLocationUnknown();
        } else {
            mCallback.onLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy());
        }
    }

    public static class Callback extends Pointer {
        public void onLocation(double latitude, double longitude, double accuracy) {
            // Packs the fix as a three-element array ordered latitude, longitude, accuracy;
            // onLocationUnknown passes null instead.
            Instance.System.setLocation(new double[] {latitude, longitude, accuracy});
        }

        public void onLocationUnknown() {
            Instance.System.setLocation(null);
        }
    }
}
