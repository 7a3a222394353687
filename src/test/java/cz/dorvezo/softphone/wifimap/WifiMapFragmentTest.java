/*
 * Robolectric tests for the Wi-Fi map tab. One test covers hotspots read from a file, a marker and
 * its detail panel, a route fetched for walking and then driving, and location updates that start
 * and stop. The other test covers a refused location permission that offers the app settings. Map
 * loading and route requests finish asynchronously, so waitFor polls while idling the main looper.
 */
package cz.dorvezo.softphone.wifimap;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import cz.dorvezo.app.Application;
import cz.dorvezo.app.Provisioned;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.Tab;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.wiman.HotspotService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiMapFragmentTest
{
	/**
	 * The wifi-finder flag is set before HomeActivity is built, and idling after the button click
	 * lets the tab switch complete before the check.
	 */
	private static HomeActivity openMap() throws Exception
	{
		Provisioned.start("");
		SoftphoneGuiContext.instance().showWifiFinder.set(true);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.wifi_map_btn).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Tab.WIFI_MAP, home.getSelectedTab());
		return home;
	}

	/**
	 * The loop polls up to 200 times with 20 ms sleeps, about 4 seconds in all, and idles the main
	 * looper each time so posted callbacks run. The final assertion fails if the condition never
	 * holds.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * This is a depth-first search for the first TextView whose text equals the argument,
	 * returning null when none matches.
	 */
	private static View findText(View view, String text)
	{
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = findText(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void nearbyHotspotsShowAndARouteIsDrawnToOne() throws Exception
	{
		File hotspots = new File(Application.Path.data(), "hotspots.txt");
		// The rows are tab-separated. The first has nine fields and lies near the simulated fix at
		// 50, 14; the second has eight fields and lies about a degree away. The test expects a
		// single marker.
		Files.write(hotspots.toPath(), ("1\tCorner Cafe\tcafenet\t00:11:22:33:44:55\t4\t1\t50.001\t14.001\tcornercafe\n"
				+ "2\tFar Hotel\thotelnet\t00:11:22:33:44:66\t2\t3\t51\t15\n").getBytes(StandardCharsets.UTF_8));
		// The static file is set before the map opens.
		HotspotService.file = hotspots;
		// Location permissions are granted before openMap, so no request is answered in this test.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION);
		HomeActivity home = openMap();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(50);
		here.setLongitude(14);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		WifiMapFragment fragment = (WifiMapFragment) home.getFragment(Tab.WIFI_MAP);
		// The map is held in a one-element array so the lambda can assign it.
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.location_map)).getMapAsync(m -> map[0] = m);
		waitFor(() -> map[0] != null && map[0].getMarkers().size() == 1);
		assertTrue(map[0].isMyLocationEnabled());
		// The camera target matches the latitude of the simulated fix.
		assertEquals(50, map[0].getCameraPosition().target.latitude, 0);
		Marker marker = map[0].getMarkers().get(0);
		assertEquals("Corner Cafe (cafenet)", marker.getTitle());

		map[0].tap(marker);
		View view = fragment.getView();
		assertEquals("Corner Cafe", ((TextView) view.findViewById(R.id.wifi_name)).getText().toString());
		assertEquals("Open network", ((TextView) view.findViewById(R.id.wifi_info)).getText().toString());
		assertEquals("Café", ((TextView) view.findViewById(R.id.venue_type)).getText().toString());

		try (DirectionsServer server = new DirectionsServer())
		{
			// The static URL points to the local server for the length of the try block, which
			// closes the server.
			DirectionApiService.DIRECTIONS_URL = server.getUrl();
			view.findViewById(R.id.show_map).performClick();
			waitFor(() -> map[0].getPolylines().size() == 1);
			List<LatLng> route = map[0].getPolylines().get(0).getPoints();
			// The walking route has two points and ends at the hotspot's longitude of 14.001.
			assertEquals(2, route.size());
			assertEquals(14.001, route.get(1).longitude, 1e-9);
			waitFor(() -> findText(view, "132 m") != null);

			view.findViewById(R.id.radio_driving).performClick();
			// Switching to driving replaces the route, so there is still one polyline, now with
			// four points.
			waitFor(() -> map[0].getPolylines().size() == 1 && map[0].getPolylines().get(0).getPoints().size() == 4);
			waitFor(() -> findText(view, "183 m") != null);
		}

		home.onBackPressed();
		// Back clears the route and hides the navigation panel.
		assertTrue(map[0].getPolylines().isEmpty());
		assertEquals(View.GONE, view.findViewById(R.id.navigation_layout).getVisibility());

		// the location button asks for updates once more in place of the first; another tab stops them
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		view.findViewById(R.id.gps_fab).performClick();
		ShadowLooper.idleMainLooper();
		// Exactly one GPS listener is registered after the button press.
		assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		((android.support.v4.view.ViewPager) home.findViewById(R.id.pager)).setCurrentItem(0);
		// Moving the pager to page 0 leaves the map tab, and no GPS listeners remain.
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void refusedLocationPermissionOffersTheSettings() throws Exception
	{
		// No permissions are granted, so opening the map records a request that the test answers
		// as denied.
		HomeActivity home = openMap();
		String[] requested = shadowOf(home).getLastRequestedPermission().requestedPermissions;
		int[] results = new int[requested.length];
		java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
		home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode, requested, results);
		ShadowLooper.idleMainLooper();

		View message = findText(home.getFragment(Tab.WIFI_MAP).getView(), "The Wi-Fi map needs the location permission.");
		assertNotNull(message);
		// The Settings button is searched for among the message's siblings under its parent.
		findText((View) message.getParent(), "Settings").performClick();
		Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
	}
}
