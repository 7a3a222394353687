package cz.dorvezo.softphone.wiman;

import android.support.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.softphone.wifimap.Hotspot;
import cz.dorvezo.softphone.wifimap.WifiMapProvider;

import java.io.IOException;
import java.util.List;

/**
 * Asks the hotspot service for a box on a thread of its own; the callbacks run on the main thread,
 * unless the fetch was interrupted.
 */
public class WimanEngine implements WifiMapProvider
{
	private static final Log LOG = new Log(WimanEngine.class);

	private volatile Thread mThread;

	@Override
	public int fetch(double lat1, double lon1, double lat2, double lon2,double latA, double lonA, double latB, double lonB,
							@NonNull ResultCallback callback,
							@NonNull ProgressCallback progress_callback,
							@NonNull ProcessingCallback processing_callback)
	{
		interrupt();
		double south = Math.min(Math.min(lat1, lat2), Math.min(latA, latB));
		double north = Math.max(Math.max(lat1, lat2), Math.max(latA, latB));
		double west = Math.min(Math.min(lon1, lon2), Math.min(lonA, lonB));
		double east = Math.max(Math.max(lon1, lon2), Math.max(lonA, lonB));
		Thread thread = new Thread(() -> {
			Hotspot[] result = new Hotspot[0];
			try
			{
				long size = HotspotService.size();
				post(() -> progress_callback.onProgress(size));
				List<WimanHotspot> found = HotspotService.find(south, west, north, east);
				post(processing_callback::onProcessingStarted);
				result = found.toArray(result);
			}
			catch (IOException | RuntimeException e)
			{
				LOG.error("Hotspots not fetched: %s", e);
			}
			Hotspot[] hotspots = result;
			post(() -> callback.onResult(hotspots));
		});
		mThread = thread;
		thread.start();
		return PROGRESS_PENDING_NETWORK;
	}

	/**
	 * Runs the callback on the main thread while the fetch that calls it is the current one.
	 */
	private void post(@NonNull Runnable callback)
	{
		Thread thread = Thread.currentThread();
		AndroidUtil.handler.post(() -> {
			if (mThread == thread)
				callback.run();
		});
	}

	@Override
	public boolean interrupt()
	{
		Thread thread = mThread;
		mThread = null;
		return thread != null && thread.isAlive();
	}
}
