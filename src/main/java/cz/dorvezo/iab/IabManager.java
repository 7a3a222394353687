package cz.dorvezo.iab;

import android.support.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;

/**
 * The app's paid add-ons.
 */
public class IabManager
{
	/**
	 * @return the add-on's product id in the store: the application id, then the add-on id
	 */
	@NonNull
	public static String getFullyQualifiedAddonId(@NonNull String addonId)
	{
		return AndroidUtil.getApplicationId() + "." + addonId;
	}

	public static class Addon
	{
		@NonNull private final String mAddonId;
		private final boolean mSubscription;

		public Addon(@NonNull String addonId, boolean subscription)
		{
			mAddonId = addonId;
			mSubscription = subscription;
		}

		@NonNull
		public String getAddonId()
		{
			return mAddonId;
		}

		public boolean isSubscription()
		{
			return mSubscription;
		}
	}
}
