package com.android.billingclient.api;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the store's billing library, which can't be had here: a purchase of a product.
 * The store here has sold nothing, so {@link #queryPurchases()} answers no purchase until a
 * test's own call to {@link #record(Purchase)} makes one.
 */
public class Purchase
{
	private static final List<Purchase> sPurchases = new ArrayList<>();

	@NonNull private final String mSku;
	@NonNull private final String mPurchaseToken;

	public Purchase(@NonNull String sku, @NonNull String purchaseToken)
	{
		mSku = sku;
		mPurchaseToken = purchaseToken;
	}

	@NonNull
	public String getSku()
	{
		return mSku;
	}

	@NonNull
	public String getPurchaseToken()
	{
		return mPurchaseToken;
	}

	/**
	 * @return the purchases of the user's store account
	 */
	@NonNull
	public static List<Purchase> queryPurchases()
	{
		return new ArrayList<>(sPurchases);
	}

	/**
	 * For a test: the store has sold this.
	 */
	public static void record(@NonNull Purchase purchase)
	{
		sPurchases.add(purchase);
	}
}
