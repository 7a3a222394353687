/*
 * Re-checks store subscription purchases with a verification service and caches each addon's
 * expiry time in private settings, keyed by the part of its id after the last dot. verify resets
 * the shared state and matches each purchase to the paid subscription addons. It starts one
 * PurchaseVerifier for each match whose cached expiry is missing or falls within two days. Pending
 * addon ids sit in mAddonsToCheck until onVerifierResult removes them. On a status of 0 it saves
 * the expiry and enables or disables the addon. The listener hears once nothing is pending.
 */
package cz.dorvezo.iab;

import com.android.billingclient.api.Purchase;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.iab.verifier.PurchaseVerifier;
import cz.dorvezo.iab.verifier.VerifierResult;
import cz.dorvezo.libsoftphone.Instance;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lombok.NonNull;

public class SubscriptionVerifier {

    public static final String HIVE_SUBSCRIPTION_EXPIRY_TIME = "addon_expiry_time";
    private static final Log LOG = new Log(SubscriptionVerifier.class);

    private SubscriptionVerificationListener mListener;
    /**
     * Holds the ids of addons whose verification is still in flight. Each result removes only the
     * first matching entry.
     */
    private ArrayList<String> mAddonsToCheck = new ArrayList<>();
    private boolean mSomeCheckFailed;

    public SubscriptionVerifier(SubscriptionVerificationListener listener) {
        mListener = listener;
    }

    public interface SubscriptionVerificationListener {
        /**
         * This notification is called when a last subscription validation was completed. This might or might not change addon status.
         *
         * @param result {@code true} if all addons were verified, {@code false} if at least one addon
         *               was not verified
         */
        void onSubscriptionVerificationCompleted(boolean result);
    }

    /**
     * Verify all the payed subscriptions whose stored expiry time is missing or within two days.
     */
    public void verify(List<Purchase> purchases) {
        mAddonsToCheck.clear();
        mSomeCheckFailed = false;

        for (final Purchase purchase : purchases) {
            for (final IabManager.Addon addon : Application.instance().getPayedAddons()) {
                if (!addon.isSubscription()) {
                    continue;
                }
                String addonSku = IabManager.getFullyQualifiedAddonId(addon.getAddonId());
                if (!addonSku.equals(purchase.getSku())) {
                    continue;
                }
                // skip subscriptions that do not expire within the next two days
                Date expiryDate = getExpiryTime(addonSku);
                // An expiry five days ahead is skipped. One that is a day ahead, or already past,
                // is checked again.
                if (expiryDate != null && !isInTwoDaysOrEarlier(expiryDate)) {
                    continue;
                }
                mAddonsToCheck.add(addon.getAddonId());

                PurchaseVerifier verifier = new PurchaseVerifier();
                verifier.setCallback(r -> onVerifierResult(addon.getAddonId(), r));
                verifier.verifyPurchase(purchase.getSku(), true, purchase.getPurchaseToken());
            }
        }
        // When nothing needed checking, success is reported right away.
        if (mAddonsToCheck.isEmpty()) {
            mListener.onSubscriptionVerificationCompleted(true);
        }
    }

    /**
     * The stored value is epoch milliseconds as a string, and null means none is stored. The key
     * is trimmed, so "x.y.premium" and "premium" read the same entry.
     */
    public static Date getExpiryTime(String addonSku) {
        String time = Instance.Settings.getPrivateValue(HIVE_SUBSCRIPTION_EXPIRY_TIME, trimAddonId(addonSku));
        if (time == null) {
            return null;
        }
        return new Date(Long.parseLong(time));
    }

    protected void saveExpiryTime(@NonNull String addonSku, long expiryTime) {
        if (addonSku == null) throw new NullPointerException("addonID");
        Instance.Settings.setPrivateValue(HIVE_SUBSCRIPTION_EXPIRY_TIME, trimAddonId(addonSku), String.valueOf(expiryTime));
    }

    protected boolean isInTwoDaysOrEarlier(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // Adding days rolls over month ends, so the limit is now plus two days, and only dates
        // strictly before it count.
        cal.add(Calendar.DAY_OF_MONTH, 2);
        return date.before(cal.getTime());
    }

    public void onVerifierResult(String addonID, VerifierResult result) {
        mAddonsToCheck.remove(addonID);
        if (result.getResponseStatus() == 0) {
            long expiryMillis = result.getExpireTime();

            Date expiryDate = new Date(expiryMillis);
            saveExpiryTime(addonID, expiryMillis);

            // The addon stays enabled only while the returned expiry lies in the future, so a past
            // expiry disables it.
            Instance.Settings.setAddonEnabled(addonID, expiryDate.after(new Date()));
        }
        else {
            mSomeCheckFailed = true;
        }

        // Completion is reported with false if any result since the last verify call had a
        // non-zero status.
        if (mAddonsToCheck.isEmpty() && mListener != null) {
            mListener.onSubscriptionVerificationCompleted(!mSomeCheckFailed);
        }
    }

    /**
     * "com.x.premium" gives "premium". Without a dot, lastIndexOf returns -1, so the whole string
     * comes back.
     */
    public static String trimAddonId(@NonNull String addonId) {
        if (addonId == null) throw new NullPointerException("addonId");
        int lastIndex = addonId.lastIndexOf(".");
        addonId = addonId.substring(lastIndex + 1);
        return addonId;
    }
}
