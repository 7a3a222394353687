/*
 * A Hotspot that also carries a numeric wimanId and a facebookId string; unlike name, ssid and
 * bssid, facebookId is not checked for null.
 */
package cz.dorvezo.softphone.wiman;

import android.support.annotation.NonNull;

import cz.dorvezo.softphone.wifimap.Hotspot;

public class WimanHotspot extends Hotspot
{
	public final long wimanId;

	public final String facebookId;

	public WimanHotspot(long wimanId, @NonNull String name, @NonNull String ssid, @NonNull String bssid, @Category int category, @Protection int protection, double latitude, double longitude, String facebookId)
	{
		super(name, ssid, bssid, category, protection, latitude, longitude);
		this.wimanId = wimanId;
		this.facebookId = facebookId;
	}
}
