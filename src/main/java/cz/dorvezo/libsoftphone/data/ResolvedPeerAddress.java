package cz.dorvezo.libsoftphone.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.PhoneNumberUtils;

import java.util.Locale;

/**
 * A number or SIP address as dialled, in its canonical and human readable forms.
 */
public class ResolvedPeerAddress
{
	@NonNull private final String mAddress;

	public ResolvedPeerAddress(@NonNull String address)
	{
		mAddress = address.trim();
	}

	/**
	 * @return whether the address is a SIP address or user name (it has "@" or letters), not a
	 *         number
	 */
	private boolean isSip()
	{
		return mAddress.contains("@") || mAddress.matches(".*\\p{L}.*");
	}

	/**
	 * @return the canonical form: a SIP address or user name as it is, a number without its
	 *         separators
	 */
	@NonNull
	public String get()
	{
		return isSip() ? mAddress : PhoneNumberUtils.normalizeNumber(mAddress);
	}

	/**
	 * @return the form to show: a number formatted the way the device's country writes it
	 */
	@NonNull
	public String getHumanReadable()
	{
		if (isSip())
			return mAddress;
		String formatted = PhoneNumberUtils.formatNumber(get(), Locale.getDefault().getCountry());
		return formatted != null ? formatted : mAddress;
	}

	/**
	 * @return the three-letter code of the number's country, null when it can't be told
	 */
	@Nullable
	public String getCountryOlympicCode()
	{
		return null;
	}

	/**
	 * Releases what the resolution holds.
	 */
	public void close()
	{
	}
}
