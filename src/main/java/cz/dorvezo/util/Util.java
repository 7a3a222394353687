package cz.dorvezo.util;

import android.content.ContentProviderOperation;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;

import java.util.ArrayList;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;

public final class Util
{
	private static final Log LOG = new Log(Util.class);

	private Util()
	{
	}

	public static boolean isEmulator()
	{
		return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
				|| Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
				|| Build.PRODUCT.contains("sdk") || "robolectric".equals(Build.FINGERPRINT);
	}

	public static boolean checkSystemFeature(@NonNull String feature)
	{
		return AndroidUtil.getApplicationContext().getPackageManager().hasSystemFeature(feature);
	}

	/**
	 * Adds a contact of the given name and phone number to the device's contacts.
	 */
	public static void createCallThroughContact(@NonNull String title, @NonNull String number)
	{
		ArrayList<ContentProviderOperation> operations = new ArrayList<>();
		operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
				.build());
		operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, title)
				.build());
		operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MAIN)
				.build());
		try
		{
			AndroidUtil.getApplicationContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
		}
		catch (Exception e)
		{
			LOG.error("Failed to create call-through contact %s: %s", title, e);
		}
	}

	/**
	 * @return the text in the app's font
	 */
	@NonNull
	public static SpannableString getFontSpannableString(@NonNull CharSequence text)
	{
		SpannableString string = new SpannableString(text);
		string.setSpan(new ViewUtil.FontSpan(Application.instance().getDefaultFont()), 0, string.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		return string;
	}

	/**
	 * Opens the system settings page of this app.
	 */
	public static void showAppSettings()
	{
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", AndroidUtil.getApplicationId(), null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AndroidUtil.getContext().startActivity(intent);
	}

	public static boolean contains(@NonNull String[] array, @Nullable String value)
	{
		return AndroidUtil.contains(array, value);
	}

	/**
	 * @return whether the app takes incoming calls (its "incomingCallsMode" isn't "off")
	 */
	public static boolean isIncomingCallsAllowed()
	{
		return !"off".equals(GuiContext.instance().incomingCallsMode.get());
	}

	/**
	 * @return whether an enabled account keeps the device awake ("keepAwake" is "1")
	 */
	public static boolean isAnyAccountKeepAwake()
	{
		return isAnyAccount("keepAwake", "1");
	}

	/**
	 * @return whether an enabled account takes incoming calls the standard way, by staying
	 *         registered ("icm" is "standard") rather than through push
	 */
	public static boolean isAnyAccountIcmStandard()
	{
		return isAnyAccount("icm", "standard");
	}

	private static boolean isAnyAccount(@NonNull String key, @NonNull String value)
	{
		for (AccountXml account : Instance.Registration.getEnabledAccounts())
			if (value.equals(account.getString(key)))
				return true;
		return false;
	}
}
