/*
 * Shows Wi-Fi hotspots on a Google map that follows the device location, with a bottom sheet for a
 * tapped hotspot and an optional route drawn to it. Control starts when the home tab selects the
 * fragment: onSelected creates the WimanEngine provider once and requests location permission,
 * onPermission then starts fused location updates, and each new fix recenters the camera. Every
 * idle camera asks the provider for hotspots in the visible region, and showNetworksOnMap redraws
 * the markers and any route. One status snackbar is managed through mSnackBarState priorities,
 * apart from the progress and distance snackbars.
 */
package cz.dorvezo.softphone.wifimap;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.graphics.drawable.ContactDrawable;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.SimpleBottomSheetBehavior;
import cz.dorvezo.softphone.wiman.WimanEngine;
import cz.dorvezo.softphone.wiman.WimanHotspot;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * onSelected and onDeselected from HomeFragment gate the map: mSelected must be true before the
 * camera follows the device or hotspots are fetched, and fused location updates are removed when
 * the fragment is deselected or paused.
 */
public class WifiMapFragment extends HomeFragment implements OnMapReadyCallback, LocationListener, Permission.OnResult,
        GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraMoveStartedListener {

    private static final Log LOG = new Log(WifiMapFragment.class);

    /**
     * The followed camera lands on this zoom, and checkZoomSufficient uses the same value 15, so a
     * camera that has just recentered is inside the fetching range.
     */
    public static final float CAMERA_ZOOM = 15f;
    /**
     * Passed to LocationRequest with the interval below: a preferred update every 5000 ms, and no
     * update until the device has moved at least 5 metres.
     */
    public static final float LOCATION_UPDATE_DISTANCE_INTERVAL = 5f;
    public static final long LOCATION_UPDATE_TIME_INTERVAL_MS = 5 * 1000;
    public static final long COUNTRY_CODE_UPDATE_INTERVAL_MS = 2 * 60 * 1000;

    /**
     * Base web address; getFacebookIntent appends the page id to it when the native app link
     * cannot be opened.
     */
    public static String FACEBOOK_URL = "https://www.facebook.com/";

    /**
     * Status messages for the single snackbar in mSnackBar. tryShowSnackBar shows a new state only
     * when its priority is above the current one, so LOADING_NETWORKS (3) blocks ZOOM (2), while
     * NONE (0) lets any message through.
     */
    private enum SnackBarState {
        NONE(0),
        NO_NETWORK_FOUND(1),
        ZOOM(2),
        LOADING_NETWORKS(3),
        LOADING_DATABASE_FAILED(4),
        PROCESSING_DATA(5) ;

        public final int priority;

        SnackBarState(int priority) {
            this.priority = priority;
        }
    }

    private FloatingActionButton mFab;
    private TextView mWifiName;
    private TextView mWifiInfo;
    private TextView mWifiVenueText;
    private ImageView mWifiTypeImage;
    private ImageView mWifiVenueImage;
    private View mMapButton;
    private View mShowFacebook;
    private TextView mWifiSsid;

    /**
     * Requested on every tab selection and every FAB press; the answer arrives in onPermission.
     */
    private Permission mPermission = Permission.fromStrings(Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION);


    /**
     * Built in onCreateView from the open and lock drawables and picked per marker from
     * hotspot.protection.
     */
    private BitmapDescriptor mOpenWifiBitmap;
    private BitmapDescriptor mLockedWifiBitmap;

    private Snackbar mPermissionSnackbar;
    /**
     * mSnackBar holds the status message tracked by mSnackBarState; mProgressSnackBar is kept
     * apart for download and processing progress so its text can be changed in place.
     */
    private Snackbar mSnackBar;
    private Snackbar mProgressSnackBar;

    /**
     * Shows the route distance; showNetworksOnMap shows it again after a redraw and clearPolyLine
     * dismisses it.
     */
    Snackbar mDistanceSnackbar;

    /**
     * True while the camera should track each new fix; a user gesture on the map sets it false and
     * the FAB sets it back.
     */
    private boolean mShouldFollowPosition = true;
    private SimpleBottomSheetBehavior mBottomSheetBehavior;
    private GoogleMap mGoogleMap;

    /**
     * Set on every fix in onLocationChanged, including a fix repeated at the same point.
     */
    private long mLastLocationUpdateTimestamp = 0L;

    private WifiMapProvider mProvider;

    /**
     * Last distinct fix; calculateRoute uses it as the route origin and refuses to route while it
     * is null.
     */
    Location mLocation;

    SnackBarState mSnackBarState = SnackBarState.NONE;

    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;

    private RadioGroup mNavigationRadioGroup;
    /**
     * The route on the map. Because GoogleMap.clear removes it from the map, showNetworksOnMap
     * rebuilds a new polyline from this one's points and stores the new one here.
     */
    Polyline mPolyLine;
    private View mNavigationModeLayout;
    private AppCompatRadioButton mWalkingRadioButton;
    private AppCompatRadioButton mDrivingRadioButton;
    /**
     * True between onSelected and onDeselected or onDestroy.
     */
    private boolean mSelected;
    /**
     * Route target set from the bottom sheet's map button; cleared together with the route on a
     * back press.
     */
    private Hotspot mSelectedHotspot;

    public WifiMapFragment() {
        LOG.info("WifiMapFragment()");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() only asks the activity to close, so this method still returns normally.
        if (!Utils.isGooglePlayServicesAvailable()) {
            getActivity().finish();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifi_map, null);

        View bottomSheet = view.findViewById(R.id.map_bottom_sheet);
        // The behavior is kept to expand the sheet on a marker tap and hide it on a map gesture, a
        // marker without a hotspot, or navigation.
        mBottomSheetBehavior = SimpleBottomSheetBehavior.from(bottomSheet);
        mWifiName = bottomSheet.findViewById(R.id.wifi_name);
        mWifiInfo = bottomSheet.findViewById(R.id.wifi_info);
        mWifiVenueText = bottomSheet.findViewById(R.id.venue_type);
        mWifiTypeImage = bottomSheet.findViewById(R.id.wifi_image);
        mWifiVenueImage = bottomSheet.findViewById(R.id.venue_icon);
        mWifiSsid = bottomSheet.findViewById(R.id.wifi_ssid);
        mMapButton = bottomSheet.findViewById(R.id.show_map);
        mShowFacebook = bottomSheet.findViewById(R.id.show_facebook);

        mFab = view.findViewById(R.id.gps_fab);
        mFab.setOnClickListener(v -> onFabClicked());

        mNavigationModeLayout = view.findViewById(R.id.navigation_layout);
        mWalkingRadioButton = view.findViewById(R.id.radio_walking);
        mDrivingRadioButton = view.findViewById(R.id.radio_driving);
        mNavigationRadioGroup = view.findViewById(R.id.navigation_radio_group);

        mPermissionSnackbar = Snackbar.make(view, R.string.wifimap_permission_message, Snackbar.LENGTH_INDEFINITE);
        // The action opens the app settings, where location access can be granted after it was
        // denied.
        mPermissionSnackbar.setAction(R.string.wifimap_permission_grant, v1 -> Util.showAppSettings());

        ViewUtil.applyFontToSnackbar(mPermissionSnackbar);

        // place the button just above the bottom sheet or snackbar
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mFab.getLayoutParams();
        // The custom behavior below lifts the FAB above the bottom sheet or any snackbar; the 16
        // dp margin is both its resting margin and the gap kept above them.
        final int margin = Units.dp(16);
        params.setBehavior(new CoordinatorLayout.Behavior() {
            @Override
            public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
                // Any snackbar counts, including the progress and distance ones, not only the
                // status snackbar.
                return dependency.getId() == R.id.map_bottom_sheet || dependency instanceof Snackbar.SnackbarLayout;
            }

            @Override
            public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
                int top = dependency.getTop();
                // A dependency at or above the top of the parent gives no usable position, so the
                // button stays where it is.
                if (top <= 0) {
                    return false;
                }
                // Moves the button so its bottom sits margin above the dependency's top; e.g.
                // sheet top 1500 px, button bottom 1800 px and margin 48 px at 3x density give a
                // translation of -348 px.
                child.setTranslationY(dependency.getTop() - child.getBottom() - margin);
                return true;
            }

            @Override
            public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
                // Once a snackbar or the sheet is removed the button returns to its laid-out spot.
                child.setTranslationY(0);
                super.onDependentViewRemoved(parent, child, dependency);
            }
        });
        // Bottom end corner with 16 dp margins; the translation above is added on top of this
        // position.
        params.gravity = Gravity.END | Gravity.BOTTOM;
        params.setMargins(0, 0, 0, margin);
        params.setMarginEnd(margin);
        mFab.setLayoutParams(params);

        // marker icons
        mOpenWifiBitmap = BitmapDescriptorFactory.fromBitmap(ContactDrawable.drawableToBitmap(AndroidUtil.getDrawable(R.drawable.ic_wifi_open_24px)));
        mLockedWifiBitmap =  BitmapDescriptorFactory.fromBitmap(ContactDrawable.drawableToBitmap(AndroidUtil.getDrawable(R.drawable.ic_wifi_lock_24px)));

        // Switching between walking and driving recomputes the route for the selected hotspot.
        mNavigationRadioGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> calculateRoute());

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.location_map);
        // The map arrives later in onMapReady; location and camera listeners are wired there, not
        // here.
        mapFragment.getMapAsync(this);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // The map exists only from here on, so location start-up runs now; a permission granted
        // earlier skipped it in onPermission because mGoogleMap was still null.
        initializeLocation();
        mGoogleMap.setOnCameraIdleListener(this);
        mGoogleMap.setOnCameraMoveListener(this);
        mGoogleMap.setOnMarkerClickListener(this);
        mGoogleMap.setOnCameraMoveStartedListener(this);
    }

    @Override
    public void onPermission(@NonNull String permission, @NonNull Permission.Status status) {
        // Denied shows the indefinite settings snackbar. Granted without a map does nothing here,
        // since onMapReady starts location itself.
        if (status != Permission.Status.Granted) {
            mPermissionSnackbar.show();
        } else if (mGoogleMap != null) {
            initializeLocation();
            mPermissionSnackbar.dismiss();
        }
    }

    @SuppressLint("MissingPermission")
    private void initializeLocation() {
        if (getActivity() == null) {
            LOG.fail("Not attached to an Activity?");
            return;
        }

        // Only coarse location is checked; without it no updates start and the my-location layer
        // stays off.
        if(ContextCompat.checkSelfPermission(AndroidUtil.getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // A registration of an earlier call (the tab selected again, the location button) is
        // replaced, not kept beside the new one.
        if (mFusedLocationClient != null && mLocationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
        // A new client is fetched on each call because onPause nulls the previous one.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(LOCATION_UPDATE_TIME_INTERVAL_MS);
        locationRequest.setSmallestDisplacement(LOCATION_UPDATE_DISTANCE_INTERVAL);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Only the newest fix of a batch is passed on.
                onLocationChanged(locationResult.getLastLocation());
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                super.onLocationAvailability(locationAvailability);
            }
        };

        // getLastLocation gives an immediate known fix so the camera can move before the first
        // periodic update; a null result, when no fix is known, is ignored.
        mFusedLocationClient.getLastLocation().addOnCompleteListener(task -> {
            if(task.getResult() != null){
                onLocationChanged(task.getResult());
            }
        });

        mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, null);
        // Shows the device dot but hides the built-in button, since the FAB recenters instead.
        mGoogleMap.setMyLocationEnabled(true);
        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
    }

    @Override
    public void onLocationChanged(Location location) {
        mLastLocationUpdateTimestamp = System.currentTimeMillis();

        // If the current location is the same as last, do nothing.
        if (mLocation != null && mLocation.getLatitude() == location.getLatitude() && mLocation.getLongitude() == location.getLongitude()) {
            return;
        }

        mLocation = location;

        // The fix is still stored for routing while the user has panned away or the tab is hidden.
        if (!mShouldFollowPosition || !mSelected) {
            return;
        }

        mGoogleMap.clear();
        CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), CAMERA_ZOOM);
        // 500 ms animation to CAMERA_ZOOM at the fix; the FAB is tinted to show that following is
        // on.
        mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 500, null);
        mFab.getDrawable().setColorFilter(AndroidUtil.getColor(R.color.location_color), PorterDuff.Mode.SRC_ATOP);
        // Loads networks for the current camera at once; the map's idle listener calls
        // onCameraIdle again when the animation stops.
        onCameraIdle();
    }

    private void updateDownloadProgress(long byteCount) {
        // Progress can be reported while the fragment is paused; it is then ignored rather than
        // touching snackbars.
        if(!isResumed()){
            return;
        }

        dismissSnackbar();
        String[] byteUnits = AndroidUtil.getStringArray(R.array.bytes);
        double value = byteCount;
        int i = 0;
        // Each division by 1024 moves to the next unit entry; e.g. 3,500,000 bytes gives 3417.97,
        // then 3.34 after two divisions, so byteUnits[2] formats 3.34.
        for(; i < byteUnits.length && value >= 1024; i++){
            value = value / 1024.0;
        }

        // Each byteUnits entry is a format pattern that takes the scaled double.
        String text = String.format(byteUnits[i], value);
        doShowProgressBar(getString(R.string.downloading_map_data, text));
    }

    private void onProcessingStarted() {
        if (!isResumed()) {
            return;
        }

        doShowProgressBar(getString(R.string.wifimap_processing_data));
    }

    private void doShowProgressBar(String text) {
        dismissSnackbar();

        // An existing progress snackbar only gets new text, so repeated progress reports reuse one
        // snackbar instead of stacking new ones.
        if(mProgressSnackBar != null && mProgressSnackBar.isShownOrQueued()){
            final TextView textView = (TextView) mProgressSnackBar.getView().findViewById(android.support.design.R.id.snackbar_text);
            textView.setText(text);
            return;
        }

        mProgressSnackBar = Snackbar.make(getView(), text, Snackbar.LENGTH_INDEFINITE);
        final ViewGroup parent = (ViewGroup) mProgressSnackBar.getView().findViewById(android.support.design.R.id.snackbar_text).getParent();
        // A spinner is appended beside the message text inside the snackbar's own layout.
        parent.addView(new ProgressBar(getContext()));

        ViewUtil.applyFontToSnackbar(mProgressSnackBar);
        mProgressSnackBar.show();
    }

    private void showNetworksOnMap(Hotspot[] hotspots) {
        // Results can arrive after the activity is gone; then nothing is drawn.
        if (getActivity() == null || getActivity().isFinishing()) { // No longer active
            return;
        }

        // Removes old markers and the route; the route is redrawn below from mPolyLine.
        mGoogleMap.clear();

        dismissSnackbar();

        // Loading is over, so the progress snackbar is closed and forgotten; a later progress
        // report makes a new one.
        if (mProgressSnackBar != null && mProgressSnackBar.isShownOrQueued()) {
            mProgressSnackBar.dismiss();
            mProgressSnackBar = null;
        }

        // With no hotspots and no route, the zoom picks the hint: 15 or more says nothing was
        // found, less asks to zoom in.
        if (hotspots.length == 0 && mPolyLine == null) {
            if (checkZoomSufficient(getCameraPosition())) {
                tryShowSnackBar(SnackBarState.NO_NETWORK_FOUND);
            } else {
                tryShowSnackBar(SnackBarState.ZOOM);
            }
        }

        for (Hotspot hotspot : hotspots) {
            // Any protection code not above PROTECTION_OPEN gets the open icon; onMarkerClick uses
            // the same rule for the sheet image.
            BitmapDescriptor descriptor = hotspot.protection <= Hotspot.PROTECTION_OPEN ? mOpenWifiBitmap : mLockedWifiBitmap;
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(hotspot.latitude, hotspot.longitude))
                    .title(getString(R.string.wifimap_network, hotspot.name, hotspot.ssid))
                    .icon(descriptor);
            Marker marker = mGoogleMap.addMarker(markerOptions);
            // The tag lets onMarkerClick read the hotspot back from the tapped marker.
            marker.setTag(hotspot);
        }

        if (mPolyLine != null) {
            PolylineOptions polylineOptions = new PolylineOptions()
                    .width(12f)
                    .color(AndroidUtil.getColor(R.color.map_navigation_line_color));
            for (LatLng point : mPolyLine.getPoints()) {
                polylineOptions.add(point);
            }

            // The old polyline was removed by clear(), so the newly added one replaces it in the
            // field.
            mPolyLine = mGoogleMap.addPolyline(polylineOptions);

            // Shows the route distance again when it is not on screen.
            if (mDistanceSnackbar != null && !mDistanceSnackbar.isShown()) {
                mDistanceSnackbar.show();
            }
        }
    }

    @Override
    public void onCameraMove() {
        // do nothing
    }

    @Override
    public void onCameraIdle() {
        // Without a map there is nothing to query.
        if (mGoogleMap == null) {
            return;
        }

        CameraPosition position = getCameraPosition();

        mGoogleMap.clear();

        // Too far out: a "none found" hint is dropped first, because tryShowSnackBar will not show
        // ZOOM while another status snackbar is on screen.
        if (!checkZoomSufficient(position)) {
            dismissSnackbarForState(SnackBarState.NO_NETWORK_FOUND);
            tryShowSnackBar(SnackBarState.ZOOM);
            return;
        }

        // Back within range, so only the zoom hint is removed; other states stay.
        dismissSnackbarForState(SnackBarState.ZOOM);

        // A hidden tab fetches nothing.
        if (!mSelected) {
            return;
        }

        // download networks
        tryLoadNetworks();
    }

    private void dismissSnackbarForState(SnackBarState state) {
        // Dismisses only when the snackbar shows this exact state, so one caller cannot remove
        // another caller's message.
        if (mSnackBarState != state) {
            return;
        }

        dismissSnackbar();
    }

    private void dismissSnackbar() {
        // The field and state are reset only when a snackbar was shown or queued; otherwise they
        // are left as they are.
        if (mSnackBar == null || !mSnackBar.isShownOrQueued()) {
            return;
        }

        mSnackBar.dismiss();
        mSnackBar = null;
        mSnackBarState = SnackBarState.NONE;
    }

    public void tryShowSnackBar(SnackBarState newState) {
        // Example: current NO_NETWORK_FOUND (1) with new ZOOM (2) passes this check, but ZOOM (2)
        // while LOADING_NETWORKS (3) returns here, as does a repeat of the same state.
        if (mSnackBarState == newState || mSnackBarState.priority >= newState.priority) {
            return;
        }

        // A visible status snackbar is never replaced here; callers dismiss it first, as
        // onCameraIdle does.
        if (mSnackBar != null && mSnackBar.isShownOrQueued()) {
            return;
        }

        if (mSnackBarState == SnackBarState.NONE) {
            dismissSnackbar();
        }

        doShowSnackBar(newState);
    }

    private void doShowSnackBar(SnackBarState newState) {

        // No view to anchor the snackbar to, so nothing is shown and the state is unchanged.
        if (getActivity() == null || getView() == null) {
            return;
        }

        int stringId = 0;
        switch (newState) {
            case ZOOM:
                stringId = R.string.wifimap_zoom;
                break;

            case NO_NETWORK_FOUND:
                stringId = R.string.wifimap_empty;
                break;

            case LOADING_NETWORKS:
                stringId = R.string.wifimap_loading_networks;
                break;

            case LOADING_DATABASE_FAILED:
                stringId = R.string.wifimap_database_download_failed;
                break;

            case PROCESSING_DATA:
                stringId = R.string.wifimap_parsing_data;
                break;

            // NONE, or any state without a message, returns before mSnackBarState is changed.
            default:
                return;
        }

        mSnackBar = Snackbar.make(getView(), stringId, Snackbar.LENGTH_INDEFINITE);
        // The state is recorded only when a snackbar is really made, so mSnackBarState matches
        // what is on screen.
        mSnackBarState = newState;
        ViewUtil.applyFontToSnackbar(mSnackBar);
        mSnackBar.show();
    }

    private boolean checkZoomSufficient(CameraPosition cameraPosition) {
        // Same threshold as CAMERA_ZOOM; e.g. zoom 14.9 counts as too far out.
        return cameraPosition.zoom >= 15f;
    }

    private void tryLoadNetworks() {
        // The visible region is a quadrilateral rather than a box when the map is tilted or
        // rotated, so all four corners are sent.
        VisibleRegion region = mGoogleMap.getProjection().getVisibleRegion();

        // Corners go clockwise from far left; hotspots, byte progress and the start of processing
        // come back through the three callbacks.
        int status = mProvider.fetch(region.farLeft.latitude, region.farLeft.longitude,
                region.farRight.latitude, region.farRight.longitude,
                region.nearRight.latitude, region.nearRight.longitude,
                region.nearLeft.latitude, region.nearLeft.longitude,
                this::showNetworksOnMap,
                this::updateDownloadProgress, this::onProcessingStarted);

        // 1: download in progress, 3: processing in progress
        if (status == 1) {
            tryShowSnackBar(SnackBarState.LOADING_NETWORKS);
        }

        // Any other status value shows nothing here.
        if (status == 3) {
            onProcessingStarted();
        }
    }

    @Nullable
    private CameraPosition getCameraPosition() {
        // Null before onMapReady has run.
        if (mGoogleMap == null) {
            return null;
        }

        return mGoogleMap.getCameraPosition();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Markers carry the Hotspot set in showNetworksOnMap.
        Hotspot hotspot = (Hotspot) marker.getTag();
        if (hotspot == null) {
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            // Returning true in both branches consumes the click, so the map does not run its
            // default of centering on the marker and opening its info window.
            return true;
        }

        mWifiName.setText(hotspot.name);
        mWifiSsid.setText(getString(R.string.wifimap_ssid, hotspot.ssid));
        mWifiInfo.setText(AndroidUtil.getString(getProtectionLabel(hotspot)));
        mWifiVenueText.setText(AndroidUtil.getString(getCategoryLabel(hotspot)));
        mWifiVenueImage.setImageDrawable(AndroidUtil.getDrawable(getCategoryIcon(hotspot)));
        // The listeners capture this hotspot and replace those from an earlier tap.
        mMapButton.setOnClickListener(v -> showNavigation(hotspot));
        mShowFacebook.setOnClickListener(v -> launchFacebook(hotspot));

        int iconId = hotspot.protection <= Hotspot.PROTECTION_OPEN ? R.drawable.ic_wifi_open_24px : R.drawable.ic_wifi_lock_24px;

        Drawable drawable = AndroidUtil.getDrawable(iconId);

        mWifiTypeImage.setImageDrawable(drawable);

        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        return true;
    }

    private void showNavigation(@NonNull Hotspot hotspot) {
        // The target is stored before routing so a later walking or driving switch can recompute
        // it; the sheet hides to uncover the map.
        mSelectedHotspot = hotspot;
        calculateRoute();
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    private void launchFacebook(@NonNull Hotspot hotspot) {

        // The cast throws ClassCastException for any Hotspot that is not a WimanHotspot.
        final WimanHotspot wimanHotspot = (WimanHotspot) hotspot;
        final String facebookId = wimanHotspot.facebookId;
        // Without a page id nothing opens.
        if (facebookId != null) {
            Intent intent = getFacebookIntent(getContext(), facebookId);
            // The intent is started only when some app can handle it.
            if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    }

    public Intent getFacebookIntent(Context context, String facebookId) {

        try {
            PackageManager pm = context.getPackageManager();
            // getPackageInfo throws when the package is not installed; the empty catch then falls
            // through to the web address.
            pm.getPackageInfo("com.facebook.katana", 0);

            final Uri uri = Uri.parse("fb://page/"+facebookId);
            final Intent nativeAppIntent = new Intent(Intent.ACTION_VIEW, uri);

            // When the package is installed but no activity resolves the app link, the web address
            // is used as well.
            if (nativeAppIntent.resolveActivity(getContext().getPackageManager()) != null) {
                return nativeAppIntent;
            }

        } catch (Exception ignoredException) {
        }

        return new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_URL + facebookId));
    }

    @StringRes
    private int getProtectionLabel(@NonNull Hotspot hotspot) {
        switch (hotspot.protection) {
            // Unknown protection codes share the label of an unknown protection. WEP and WPA both
            // mean a password is needed.
            default:
            case Hotspot.PROTECTION_UNKNOWN:
                return R.string.wifimap_protection_unknown;

            case Hotspot.PROTECTION_OPEN:
                return R.string.wifimap_protection_public;

            case Hotspot.PROTECTION_WEP:
            case Hotspot.PROTECTION_WPA:
                return R.string.wifimap_protection_password;
        }
    }

    @DrawableRes
    private int getCategoryIcon(@NonNull Hotspot hotspot) {
        switch (hotspot.category) {
            // Unknown category codes fall back to the generic place icon, as CATEGORY_OTHER does.
            default:
            case Hotspot.CATEGORY_OTHER:
                return R.drawable.ic_place_24px;

            case Hotspot.CATEGORY_RESTAURANT:
                return R.drawable.ic_restaurant_24px;

            case Hotspot.CATEGORY_HOTEL:
                return R.drawable.ic_hotel_24px;

            case Hotspot.CATEGORY_STORE:
                return R.drawable.ic_store_24px;

            case Hotspot.CATEGORY_CAFE:
                return R.drawable.ic_local_cafe_24px;
        }
    }

    @StringRes
    private int getCategoryLabel(@NonNull Hotspot hotspot) {
        switch (hotspot.category) {
            // Unknown category codes fall back to the "other" label, as CATEGORY_OTHER does.
            default:
            case Hotspot.CATEGORY_OTHER:
                return R.string.wifimap_category_other;

            case Hotspot.CATEGORY_RESTAURANT:
                return R.string.wifimap_category_restaurant;

            case Hotspot.CATEGORY_HOTEL:
                return R.string.wifimap_category_hotel;

            case Hotspot.CATEGORY_STORE:
                return R.string.wifimap_category_store;

            case Hotspot.CATEGORY_CAFE:
                return R.string.wifimap_category_cafe;
        }
    }

    private void onFabClicked() {
        // Re-enables following; the permission request leads to onPermission restarting location,
        // and the camera recenters on the next fix that differs from mLocation.
        mShouldFollowPosition = true;
        mPermission.request(this);
    }

    @Override
    public void onProviderEnabled(String provider) {
        // do nothing
    }

    @Override
    public void onProviderDisabled(String provider) {
        // do nothing
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // do nothing
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Only user gestures stop following; camera moves from animateCamera report other reasons.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            mShouldFollowPosition = false;
            mFab.getDrawable().clearColorFilter();
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    @Override
    public void onDestroy() {
        if (mProvider != null) {
            // Stops the provider's work when the fragment goes away.
            mProvider.interrupt();
        }
        mSelected = false;
        super.onDestroy();
    }

    @Override
    protected void onSelected() {
        super.onSelected();

        mSelected = true;

        // One provider per fragment instance, kept across deselection.
        if (mProvider == null) {
            initializeProvider();
        }

        mPermission.request(this);
    }

    private void initializeProvider() {
        mProvider = new WimanEngine();
    }

    @Override
    protected void onDeselected() {
        super.onDeselected();

        mSelected = false;

        LocationManager locationManager = (LocationManager) AndroidUtil.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            // The fragment itself is the LocationListener, so its updates are removed here along
            // with the fused ones.
            locationManager.removeUpdates(this);
        }
        // onSelected registers them again.
        if (mFusedLocationClient != null && mLocationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

    private void calculateRoute() {
        // The mode buttons appear even before a hotspot is chosen; a mode switch then returns
        // below.
        mNavigationModeLayout.setVisibility(View.VISIBLE);

        if (mSelectedHotspot == null) {
            return;
        }

        if (mLocation == null) {
            // A route needs an origin, so with no fix yet only a toast is shown.
            AndroidUtil.toast(true, R.string.wifimap_location_unavailable);
            return;
        }

        // Walking is used unless driving is checked.
        String mode = mDrivingRadioButton.isChecked() ? "driving" : "walking";
        // Origin and destination go as "lat,lng" text; the answer arrives in the lambda.
        new DirectionApiService().getDirections(mLocation.getLatitude() + "," + mLocation.getLongitude(), mSelectedHotspot.latitude + "," + mSelectedHotspot.longitude, mode, getString(R.string.google_map_key), result -> {
            // The earlier route and its distance snackbar go first, so even a failed request
            // leaves no stale route.
            clearPolyLine();
            List<LatLng> route = new ArrayList<>();

            // Only the first route and its first leg are used; a null or empty result draws
            // nothing.
            if (result != null && result.getRoutes() != null && result.getRoutes().size() > 0) {
                final DirectionApiResult.Route routeResult = result.getRoutes().get(0);
                if (routeResult.getLegs().size() > 0) {
                    final List<DirectionApiResult.Route.Leg.Step> steps = routeResult.getLegs().get(0).getSteps();

                    if (routeResult.getLegs().get(0).getDistance() != null && !TextUtils.isEmpty(routeResult.getLegs().get(0).getDistance().getText())) {
                        mDistanceSnackbar = Snackbar.make(getView(), routeResult.getLegs().get(0).getDistance().getText(), Snackbar.LENGTH_INDEFINITE);
                        ViewUtil.applyFontToSnackbar(mDistanceSnackbar);
                        mDistanceSnackbar.show();
                    }

                    // Each step adds its start, its decoded points and its end; e.g. 2 steps with
                    // 3 decoded points each give 10 points.
                    for (int i = 0; i < steps.size(); i++) {
                        final DirectionApiResult.Route.Leg.Step.Location startLocation = steps.get(i).getStartLocation();
                        route.add(new LatLng(startLocation.getLat(), startLocation.getLng()));
                        route.addAll(OverviewPolyLineDecoder.decodePolyline(steps.get(i).getPolyline().getPoints()));
                        final DirectionApiResult.Route.Leg.Step.Location endLocation = steps.get(i).getEndLocation();
                        route.add(new LatLng(endLocation.getLat(), endLocation.getLng()));
                    }
                }
            }

            // An empty route draws nothing, and mPolyLine stays null after clearPolyLine.
            if (route.size() > 0) {
                final PolylineOptions polylineOptions = new PolylineOptions().width(12f).color(AndroidUtil.getColor(R.color.map_navigation_line_color));
                for (int i = 0; i < route.size(); i++) {
                    polylineOptions.add(route.get(i));
                }

                mPolyLine = mGoogleMap.addPolyline(polylineOptions);
            }
        });
    }

    private void clearPolyLine() {
        // Removes the route from the map and forgets it, then closes the distance snackbar.
        if (mPolyLine != null) {
            mPolyLine.remove();
            mPolyLine = null;
        }

        if (mDistanceSnackbar != null) {
            mDistanceSnackbar.dismiss();
            mDistanceSnackbar = null;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes an active route and hides the mode buttons; without a route it returns
        // false, leaving the back press to the caller.
        if (mPolyLine != null) {
            clearPolyLine();
            mSelectedHotspot = null;
            mNavigationModeLayout.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Nulling both makes initializeLocation build a fresh client and callback later;
        // onDeselected removes updates but keeps the objects.
        if (mFusedLocationClient != null && mLocationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            mFusedLocationClient = null;
            mLocationCallback = null;
        }
    }

    @Override
    protected int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }
}
