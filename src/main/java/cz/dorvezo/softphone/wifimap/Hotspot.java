/*
 * Immutable description of one Wi-Fi hotspot: display name, SSID, BSSID, a category, a protection
 * type and its position. The constructor rejects a null name, ssid or bssid with a
 * NullPointerException that names the argument. The category and protection values are integers
 * from the constants below.
 */
package cz.dorvezo.softphone.wifimap;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Hotspot
{

	public final @NonNull String name;

	public final @NonNull String ssid;

	public final @NonNull String bssid;

	public final @Category int category;

	public final @Protection int protection;

	/**
	 * Latitude and longitude are stored as given, without range checks.
	 */
	public final double latitude;

	public final double longitude;

	public Hotspot(@NonNull String name, @NonNull String ssid, @NonNull String bssid, @Category int category, @Protection int protection, double latitude, double longitude)
	{
		if (name == null) {
			throw new NullPointerException("name");
		}
		if (ssid == null) {
			throw new NullPointerException("ssid");
		}
		if (bssid == null) {
			throw new NullPointerException("bssid");
		}

		this.name = name;
		this.ssid = ssid;
		this.bssid = bssid;
		this.category = category;
		this.protection = protection;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	static final int CATEGORY_OTHER = 0;
	static final int CATEGORY_RESTAURANT = 1;
	static final int CATEGORY_HOTEL = 2;
	static final int CATEGORY_STORE = 3;
	static final int CATEGORY_CAFE = 4;
	/**
	 * Source retention means only lint checks the annotated values; at run time the constructor
	 * accepts any int as category or protection.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({CATEGORY_OTHER,CATEGORY_RESTAURANT,CATEGORY_HOTEL,CATEGORY_STORE,CATEGORY_CAFE})
	public @interface Category {}

	static final int PROTECTION_UNKNOWN = 0;
	static final int PROTECTION_OPEN = 1;
	static final int PROTECTION_WEP = 2;
	static final int PROTECTION_WPA = 3;
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({PROTECTION_UNKNOWN,PROTECTION_OPEN,PROTECTION_WEP,PROTECTION_WPA})
	public @interface Protection {}
}
