/*
 * Wraps one request to VerificationService. The caller sets a callback and then calls
 * verifyPurchase, and the service's answer reaches that callback through onVerificationComplete.
 * If no callback is set when the answer arrives, the answer is dropped.
 */
package cz.dorvezo.iab.verifier;

import cz.dorvezo.ali.Pointer;

public class PurchaseVerifier extends Pointer {

    private VerifierCallback mCallback;

    public void setCallback(VerifierCallback callback) {
        mCallback = callback;
    }

    public PurchaseVerifier() {
        construct();
    }

    private void construct() {
    }

    // Informs verificator that we want to verify this purchase
    public void verifyPurchase(String sku, boolean isSubscription, String purchaseToken) {
        VerificationService.verify(sku, isSubscription, purchaseToken, this::onVerificationComplete);
    }

    /**
     * The verification service's answer arrives here.
     */
    private void onVerificationComplete(VerifierResult result) {
        if (mCallback != null)
            mCallback.onVerifierResult(result);
    }

    public interface VerifierCallback {
        void onVerifierResult(VerifierResult result);
    }
}
