package cz.dorvezo.iab.verifier;

import cz.dorvezo.ali.Pointer;

public class PurchaseVerifier extends Pointer {

    private VerifierCallback mCallback;

    /**
     * Set this before verifyPurchase, or the result is dropped.
     */
    public void setCallback(VerifierCallback callback) {
        mCallback = callback;
    }

    public PurchaseVerifier() {
        construct();
    }

    private native void construct();

    // Informs verificator that we want to verify this purchase
    public native void verifyPurchase(String sku, boolean isSubscription, String purchaseToken);

    /**
     * Private and never called from Java here, so results arrive from the native side.
     */
    private void onVerificationComplete(VerifierResult result) {
        if (mCallback != null)
            mCallback.onVerifierResult(result);
    }

    public interface VerifierCallback {
        void onVerifierResult(VerifierResult result);
    }
}
