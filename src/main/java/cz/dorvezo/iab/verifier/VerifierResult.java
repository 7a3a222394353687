package cz.dorvezo.iab.verifier;

/**
 * The verification service's answer about a purchase.
 */
public class VerifierResult
{
	private final int mResponseStatus;
	private final long mExpireTime;

	/**
	 * @param responseStatus 0 for a verified purchase
	 * @param expireTime when a verified subscription ends, in milliseconds since the epoch
	 */
	public VerifierResult(int responseStatus, long expireTime)
	{
		mResponseStatus = responseStatus;
		mExpireTime = expireTime;
	}

	public int getResponseStatus()
	{
		return mResponseStatus;
	}

	public long getExpireTime()
	{
		return mExpireTime;
	}
}
