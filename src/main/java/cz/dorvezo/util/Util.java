package cz.dorvezo.util;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import java.util.ArrayList;
import java.util.Locale;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.reflect.Resourceflector;
import cz.dorvezo.theme.Theme;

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

	/**
	 * @return whether an enabled account may make video calls
	 */
	public static boolean isAnyAccountVideoEnabled()
	{
		for (AccountXml account : Instance.Registration.getEnabledAccounts())
			if (Instance.Registration.readyForVideo(account.getString("id")))
				return true;
		return false;
	}

	/**
	 * @return the route's name for the user (string "audio_route_ROUTE")
	 */
	@NonNull
	public static String getAudioRouteName(@NonNull AudioRoute route)
	{
		String name = Resourceflector.getString("audio_route_" + route.name().toLowerCase(Locale.US));
		return name != null ? name : route.name();
	}

	/**
	 * @return the theme's EULA (eula.html), else the app's own (asset eula.html); "%appname%"
	 *         stands for the app's name
	 */
	@NonNull
	public static String getEulaFromTheme()
	{
		try
		{
			InputStream theme = Theme.instance().open(null, "eula", new String[] {"html"});
			return Conversions.toString(theme != null ? theme : AndroidUtil.getApplicationContext().getAssets().open("eula.html"));
		}
		catch (IOException e)
		{
			LOG.error("No EULA: %s", e);
			return "";
		}
	}

	/**
	 * @return a dialog title in the app's font
	 */
	@NonNull
	public static TextView createDialogTitle(@NonNull Context context, @NonNull CharSequence title)
	{
		TextView view = new TextView(context);
		int padding = Units.dp(24);
		view.setPadding(padding, padding, padding, 0);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		view.setTypeface(Application.instance().getDefaultFont());
		view.setText(title);
		return view;
	}

	/**
	 * Gives the edit text's cursor the color.
	 */
	public static void setEditTextCursorColor(@NonNull EditText editText, int color)
	{
		if (Build.VERSION.SDK_INT >= 29)
		{
			Drawable cursor = editText.getTextCursorDrawable();
			if (cursor != null)
			{
				cursor.mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
				editText.setTextCursorDrawable(cursor);
			}
		}
	}
}
