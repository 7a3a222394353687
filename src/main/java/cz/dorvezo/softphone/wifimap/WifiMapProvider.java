package cz.dorvezo.softphone.wifimap;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A source of public hotspots inside a bounding box. fetch reports its outcome as an int error
 * code and delivers hotspots through the callbacks.
 */
public interface WifiMapProvider {
	/** <p>Main fetching interface.</p>
	 *
	 * <p>This finds public hotspots in a bounding box. The box is clockwise,
	 * the first corner, (lat1, lon1) should be the North-West
	 * corner and the second corner, (lat2, lon2) should be the South-East
	 * corner of the box.</p>
	 *
	 * @param lat1 Bounding box latitude of North-West
	 * @param lon1 Bounding box longitude of North-West
	 * @param lat2 Bounding box latitude of South-East
	 * @param lon2 Bounding box longitude of South-East
	 * @param latA Bounding box latitude of North-East
	 * @param lonA Bounding box longitude of North-East
	 * @param latB Bounding box latitude of South-West
	 * @param lonB Bounding box longitude of South-West
	 * @param callback Result callback
	 * @param progress_callback Progress callback
	 * @param processing_callback Processing callback
	 *
	 * @return Error code
	 */
	int fetch(double lat1, double lon1, double lat2, double lon2,double latA, double lonA, double latB, double lonB,
			  @NonNull ResultCallback callback,
			  @NonNull ProgressCallback progress_callback,
			  @NonNull ProcessingCallback processing_callback);

	/**
	 * Call this to interrupt anything the engine can do.
	 */
	boolean interrupt();

	/**
	 * Grouped by hundreds: 0 to 3 are stages, 100 and 101 are errors, and 200 means no data.
	 */
	public static final int PROGRESS_INITIAL = 0;
	public static final int PROGRESS_PENDING_NETWORK = 1;
	public static final int PROGRESS_PENDING_DATABASE = 2;
	public static final int PROGRESS_PENDING_PROCESSING = 3;
	public static final int PROGRESS_ERROR_GENERAL = 100;
	public static final int PROGRESS_ERROR_NETWORK = 101;
	public static final int PROGRESS_NO_DATA = 200;
	@IntDef({PROGRESS_INITIAL,PROGRESS_PENDING_NETWORK,PROGRESS_PENDING_DATABASE,PROGRESS_PENDING_PROCESSING,PROGRESS_ERROR_GENERAL,PROGRESS_ERROR_NETWORK,PROGRESS_NO_DATA})
	@Retention(RetentionPolicy.SOURCE)
	public @interface Progress {}

	/**
	 * Callback for results
	 */
	interface ResultCallback {
		/**
		 * The array is never null.
		 */
		void onResult(@NonNull Hotspot[] hotspots);
	}

	/**
	 * Callback for progress indicator
	 */
	interface ProgressCallback {
		void onProgress(@Progress long progress);
	}

	/**
	 * Called when processing results starts
	 */
	interface ProcessingCallback {
		void onProcessingStarted();
	}
}
