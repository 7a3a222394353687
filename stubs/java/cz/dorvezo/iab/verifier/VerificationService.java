package cz.dorvezo.iab.verifier;

import android.support.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;

/**
 * STAND-IN for the provider's purchase verification service, which can't be reached here: it
 * verifies no purchase, so every answer, given on the main thread, is unverified.
 */
public final class VerificationService
{
	/** the answer's status for a purchase that could not be verified */
	public static final int STATUS_UNVERIFIED = 1;

	private VerificationService()
	{
	}

	public static void verify(@NonNull String sku, boolean subscription, @NonNull String purchaseToken, @NonNull PurchaseVerifier.VerifierCallback callback)
	{
		AndroidUtil.handler.post(() -> callback.onVerifierResult(new VerifierResult(STATUS_UNVERIFIED, 0)));
	}
}
