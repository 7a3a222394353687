/*
 * Tests OverviewPolyLineDecoder.decodePolyline on one encoded line that is expected to give three
 * points.
 */
package cz.dorvezo.softphone.wifimap;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

public class OverviewPolyLineDecoderTest
{
	@Test
	public void decodesSignedOffsetsFromThePreviousPoint()
	{
		List<LatLng> points = OverviewPolyLineDecoder.decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
		assertEquals(3, points.size());
		// From the asserted values, the second point lies 2.2 north of the first and 0.75 of a
		// degree further west.
		assertEquals(38.5, points.get(0).latitude, 1e-9);
		assertEquals(-120.2, points.get(0).longitude, 1e-9);
		assertEquals(40.7, points.get(1).latitude, 1e-9);
		assertEquals(-120.95, points.get(1).longitude, 1e-9);
		assertEquals(43.252, points.get(2).latitude, 1e-9);
		assertEquals(-126.453, points.get(2).longitude, 1e-9);
	}
}
