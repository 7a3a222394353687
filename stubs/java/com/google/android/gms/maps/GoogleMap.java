package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for Google Play services maps, a renderer that can't be had here: the map draws
 * nothing; it keeps its markers, lines and camera, works out the visible region from the camera
 * and its view's size (256 pixels span the earth at zoom 0), and reports camera moves and marker
 * taps to its listeners as the real one does.
 */
public class GoogleMap
{
	public interface OnCameraIdleListener
	{
		void onCameraIdle();
	}

	public interface OnCameraMoveListener
	{
		void onCameraMove();
	}

	public interface OnCameraMoveStartedListener
	{
		int REASON_GESTURE = 1;
		int REASON_DEVELOPER_ANIMATION = 3;

		void onCameraMoveStarted(int reason);
	}

	public interface OnMarkerClickListener
	{
		boolean onMarkerClick(Marker marker);
	}

	/**
	 * Told when a camera animation ends; the app asks for none.
	 */
	public interface CancelableCallback
	{
	}

	private final View mView;
	private final List<Marker> mMarkers = new ArrayList<>();
	private final List<Polyline> mPolylines = new ArrayList<>();
	private final UiSettings mUiSettings = new UiSettings();
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
	private boolean mMyLocationEnabled;
	private OnCameraIdleListener mIdleListener;
	private OnCameraMoveListener mMoveListener;
	private OnCameraMoveStartedListener mMoveStartedListener;
	private OnMarkerClickListener mMarkerClickListener;

	GoogleMap(View view)
	{
		mView = view;
	}

	public void setOnCameraIdleListener(OnCameraIdleListener listener)
	{
		mIdleListener = listener;
	}

	public void setOnCameraMoveListener(OnCameraMoveListener listener)
	{
		mMoveListener = listener;
	}

	public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener)
	{
		mMoveStartedListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener)
	{
		mMarkerClickListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled)
	{
		mMyLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled()
	{
		return mMyLocationEnabled;
	}

	public UiSettings getUiSettings()
	{
		return mUiSettings;
	}

	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker(mMarkers, options);
		mMarkers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options)
	{
		Polyline line = new Polyline(mPolylines, options);
		mPolylines.add(line);
		return line;
	}

	/**
	 * Removes every marker and line.
	 */
	public void clear()
	{
		mMarkers.clear();
		mPolylines.clear();
	}

	public List<Marker> getMarkers()
	{
		return new ArrayList<>(mMarkers);
	}

	public List<Polyline> getPolylines()
	{
		return new ArrayList<>(mPolylines);
	}

	public CameraPosition getCameraPosition()
	{
		return mCamera;
	}

	/**
	 * The real map animates over durationMs and then tells the callback; here the camera jumps at
	 * once and both arguments are ignored.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback)
	{
		move(update.position, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
	}

	/**
	 * What the user's tap on a marker does.
	 */
	public void tap(Marker marker)
	{
		// The listener's answer is ignored here; the real map, given false, moves to the marker
		// and shows its info window.
		if (mMarkerClickListener != null)
			mMarkerClickListener.onMarkerClick(marker);
	}

	private void move(CameraPosition position, int reason)
	{
		if (mMoveStartedListener != null)
			mMoveStartedListener.onCameraMoveStarted(reason);
		mCamera = position;
		if (mMoveListener != null)
			mMoveListener.onCameraMove();
		new Handler(Looper.getMainLooper()).post(() -> {
			if (mIdleListener != null)
				mIdleListener.onCameraIdle();
		});
	}

	public Projection getProjection()
	{
		int width = mView.getWidth() > 0 ? mView.getWidth() : mView.getResources().getDisplayMetrics().widthPixels;
		int height = mView.getHeight() > 0 ? mView.getHeight() : mView.getResources().getDisplayMetrics().heightPixels;
		// Unlike the real map's Mercator rendering, the span here is linear: at zoom 10 that is
		// 360/(256·1024) ≈ 0.00137 degree per pixel, so a 1080-pixel-wide view spans about 1.48
		// degrees of longitude.
		double degreesPerPixel = 360 / (256 * Math.pow(2, mCamera.zoom));
		double halfLongitude = width * degreesPerPixel / 2;
		double halfLatitude = height * degreesPerPixel * Math.cos(Math.toRadians(mCamera.target.latitude)) / 2;
		LatLng c = mCamera.target;
		return new Projection(new VisibleRegion(
				new LatLng(c.latitude - halfLatitude, c.longitude - halfLongitude),
				new LatLng(c.latitude - halfLatitude, c.longitude + halfLongitude),
				new LatLng(c.latitude + halfLatitude, c.longitude - halfLongitude),
				new LatLng(c.latitude + halfLatitude, c.longitude + halfLongitude)));
	}
}
