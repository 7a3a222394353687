package cz.dorvezo.softphone.wiman;

import android.support.annotation.NonNull;

import cz.dorvezo.softphone.wifimap.WifiMapProvider;

/**
 * Both methods are native, so calling them before the backing library is loaded throws
 * UnsatisfiedLinkError.
 */
public class WimanEngine implements WifiMapProvider
{
	@Override
	public native int fetch(double lat1, double lon1, double lat2, double lon2,double latA, double lonA, double latB, double lonB,
							@NonNull ResultCallback callback,
							@NonNull ProgressCallback progress_callback,
							@NonNull ProcessingCallback processing_callback);

	@Override
	public native boolean interrupt();
}
