package cz.dorvezo.ali;

import android.support.annotation.NonNull;

/**
 * Address of a remote party: a number or a SIP URI.
 */
public class PeerAddress
{
	@NonNull private final String mAddress;

	public PeerAddress(@NonNull String address)
	{
		mAddress = address;
	}

	@NonNull
	public String get()
	{
		return mAddress;
	}

	@Override
	public String toString()
	{
		return mAddress;
	}
}
