/*
 * Looks up the country code of one Location with the platform Geocoder off the main thread. It
 * reports the code to a listener held only through a WeakReference, so a pending task does not
 * keep the listener alive. The listener receives null when the lookup fails or when no single
 * address with a country code comes back.
 */
package cz.dorvezo.softphone.wifimap;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

public class GeocoderTask extends AsyncTask<Location, Void, String>
{
	private WeakReference<GeocoderTaskListener> mListener;
	private Geocoder mCoder;

	public GeocoderTask(Context context, GeocoderTaskListener listener)
	{
		// Without a geocoder both fields stay null, so doInBackground returns null and
		// onPostExecute calls nobody.
		if (Geocoder.isPresent()) {
			mCoder = new Geocoder(context);
			mListener = new WeakReference<>(listener);
		}
	}

	@Override
	protected String doInBackground(Location... params)
	{
		if (mCoder == null || params.length == 0 || params[0] == null || isCancelled()) {
			return null;
		}
		try {
			List<Address> adresses = mCoder.getFromLocation(params[0].getLatitude(), params[0].getLongitude(), 1);
			// At most one address is requested, and its code is used only if exactly that one came
			// back with a country code.
			if (adresses != null && adresses.size() == 1 && adresses.get(0).getCountryCode() != null) {
				return adresses.get(0).getCountryCode();
			}
		} catch (IOException e) {
			// Ignore any IO error
		}
		return null;
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();

		mListener = null;
	}

	@Override
	protected void onPostExecute(String adresses)
	{
		if (mListener != null && mListener.get() != null) {
			mListener.get().onCountryCodeDetected(adresses);
		}
	}

	interface GeocoderTaskListener
	{
		void onCountryCodeDetected(@Nullable String countryCode);
	}
}
