/*
 * Turns an encoded polyline string into a list of LatLng points, each stored as a delta from the
 * previous one; an empty string gives an empty list.
 */
package cz.dorvezo.softphone.wifimap;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

// A helper class for decoding polyline string
public class OverviewPolyLineDecoder
{

	/**
	 * Decodes an encoded path string into a sequence of LatLngs.
	 */
	public static ArrayList<LatLng> decodePolyline(String encodedPath)
	{
		int len = encodedPath.length();
		ArrayList<LatLng> path = new ArrayList<LatLng>();
		int index = 0;
		int lat = 0;
		int lng = 0;
		while (index < len) {
			int result = 0;
			int shift = 0;
			int b;
			do {
				// Each character minus 63 carries five value bits, low bits first, with 0x20 set
				// on every character but the last; the lowest bit of the assembled value marks a
				// negative number. For example, "A@" gives 2, so dlat is 1, then 1, so dlng is -1,
				// yielding (0.00001, -0.00001).
				b = encodedPath.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
			lat += dlat;

			shift = 0;
			result = 0;
			do {
				b = encodedPath.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
			lng += dlng;

			// Coordinates accumulate in units of 1e-5 degree; input that ends midway through a
			// pair makes charAt throw StringIndexOutOfBoundsException.
			LatLng pos = new LatLng((lat / 1E5),(lng / 1E5));
			path.add(pos);
		}
		return path;
	}
}
