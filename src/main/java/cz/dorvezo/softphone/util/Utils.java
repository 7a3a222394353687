package cz.dorvezo.softphone.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.reflect.Resourceflector;
import cz.dorvezo.softphone.call.CallUtil;
import cz.dorvezo.softphone.call.OutgoingCallDialog;
import cz.dorvezo.softphone.content.receiver.OutgoingCallReceiver;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.GsmCallUtil;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

/**
 * Softphone helpers: dialling, account titles, registration labels.
 */
public final class Utils
{
	private static final Log LOG = new Log(Utils.class);

	private Utils()
	{
	}

	/**
	 * Does the set's action with the address: one action at once, several offered to choose from.
	 *
	 * @param origin who asks, for the log
	 * @param accountId the account to call from, null for the default one
	 */
	public static void performCallAction(@NonNull String uri, @NonNull DialActionSet actions, @NonNull String origin, @Nullable String accountId)
	{
		LOG.info("Dial action %s for %s from %s", actions.getActions(), uri, origin);
		List<DialAction> list = actions.getActions();
		Context context = AndroidUtil.getContext();
		if (list.size() == 1)
		{
			performCallAction(uri, list.get(0), accountId);
			return;
		}
		String[] labels = new String[list.size()];
		for (int i = 0; i < labels.length; i++)
			labels[i] = list.get(i).getLabel();
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(uri)
				.setItems(labels, (d, which) -> performCallAction(uri, list.get(which), accountId))
				.create();
		ViewUtil.setDialogShowListener(dialog);
		dialog.show();
	}

	private static void performCallAction(@NonNull String uri, @NonNull DialAction action, @Nullable String accountId)
	{
		Context context = AndroidUtil.getContext();
		// A call waiting to be transferred or forwarded goes to the dialled address.
		CallEvent redirected = CallUtil.getRedirectEvent();
		if (redirected != null && CallUtil.getRedirectMode() != CallUtil.REDIRECT_ATT_TRANSFER)
		{
			if (CallUtil.getRedirectMode() == CallUtil.REDIRECT_FORWARD)
				Instance.Calls.forward(redirected, uri);
			else
				Instance.Calls.transfer(redirected, uri);
			CallUtil.finishRedirect();
			return;
		}
		switch (action)
		{
			case OFF:
				break;
			case SHOW_OPTIONS:
				context.startActivity(new Intent(context, OutgoingCallDialog.class)
						.setData(Uri.fromParts("tel", uri, null))
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				break;
			case GSM_CALL:
				OutgoingCallReceiver.ignoreNextCall();
				GsmCallUtil.dialGsm(uri);
				break;
			case TEXT:
				StreamParty party = new StreamParty();
				party.setCurrentTransportUri(uri);
				EventStream stream = EventStream.getSingle(party, true);
				context.startActivity(new Intent(context, MessageDetailActivity.class)
						.putExtra("streamKey", stream.key)
						.putExtra("showKeyboard", true)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				break;
			case WEB_CALLBACK:
				Instance.Calls.requestWebCallback(uri, accountId);
				break;
			case CALL_THROUGH:
				CallEvent through = Instance.Calls.dial(uri, accountId, false);
				Instance.Calls.hangUp(through);
				if (!Application.listeners.onCallThroughResult(through, new PeerAddress(uri)))
					LOG.warning("Call-through to %s not handled", uri);
				break;
			// The application opens the call screen for every new call.
			case VIDEO_CALL:
				Instance.Calls.dial(uri, accountId, true);
				break;
			default:
				Instance.Calls.dial(uri, accountId, false);
				break;
		}
	}

	@NonNull
	public static String toUpperCase(@NonNull String text)
	{
		return text.toUpperCase(Locale.getDefault());
	}

	/**
	 * Stops the pool's threads, the running tasks included.
	 */
	public static void shutdownThreadPool(@Nullable ExecutorService pool)
	{
		if (pool != null)
			pool.shutdownNow();
	}

	/**
	 * @return the phone number without its separators (spaces, dashes, dots, slashes and
	 *         parentheses); an address with letters, as a SIP address has, is the fallback
	 */
	@NonNull
	public static String stripNumber(@NonNull String number, @NonNull String fallback)
	{
		if (number.matches(".*[A-Za-z@].*"))
			return fallback;
		return number.replaceAll("[\\s\\-./()]", "");
	}

	/**
	 * Calls from the account, as {@link #performCallAction} does from the default one.
	 *
	 * @param extra what performCallAction takes as its account; callers give null
	 */
	public static void performCallFromAccount(@NonNull String uri, @NonNull DialActionSet actions, @NonNull String origin, @Nullable String extra,
			@NonNull String accountId)
	{
		performCallAction(uri, actions, origin, accountId);
	}

	public static void displayNoAccountToast()
	{
		AndroidUtil.toast(true, R.string.registration_state_no_account);
	}

	/**
	 * @return the dial actions that the setting lists by id, comma separated
	 */
	@NonNull
	public static ArrayList<DialAction> loadDialActions(@NonNull Preferences.Key<String> setting)
	{
		ArrayList<DialAction> actions = new ArrayList<>();
		for (String id : TextUtils.split(setting.get(), ","))
		{
			DialAction action = DialAction.from(id.trim());
			if (action != null)
				actions.add(action);
		}
		return actions;
	}

	/**
	 * Fills the container with a button per dial action, each doing its action with the address.
	 */
	public static void addActionViews(@NonNull LinearLayout container, @NonNull String uri, boolean smart, @NonNull ArrayList<DialAction> actions,
			@NonNull LayoutInflater inflater, @LayoutRes int layout, @ColorInt int color, @NonNull String origin)
	{
		container.removeAllViews();
		container.setVisibility(View.VISIBLE);
		for (DialAction action : actions)
		{
			ImageView view = (ImageView) inflater.inflate(layout, container, false);
			Drawable icon = AndroidUtil.getDrawable(action == DialAction.VIDEO_CALL ? R.drawable.ic_videocam_black_24dp
					: action == DialAction.TEXT ? R.drawable.ic_notification_message : R.drawable.ic_call_black_24dp).mutate();
			DrawableUtil.setDrawableColor(icon, color);
			view.setImageDrawable(icon);
			view.setContentDescription(action.getLabel());
			view.setOnClickListener(v -> performCallAction(uri, DialActionSet.dialActionSetForDialAction(action), origin, null));
			container.addView(view);
		}
	}

	/**
	 * @return the flag of the country, "flag_" and its code among the app's drawables, or null
	 */
	@Nullable
	public static Drawable getSmartContactDrawable(@Nullable String countryCode)
	{
		return countryCode == null ? null : Resourceflector.getDrawable("flag_" + countryCode.toLowerCase(Locale.ROOT));
	}

	/**
	 * Shows the toolbar's navigation button's description when it is long pressed.
	 */
	public static void setupTooltipForCloseIcon(@NonNull Toolbar toolbar)
	{
		for (int i = 0; i < toolbar.getChildCount(); i++)
			if (toolbar.getChildAt(i) instanceof ImageButton)
				CheatSheet.setup(toolbar.getChildAt(i));
	}

	/**
	 * @return an intent that lets the system's contacts app add a contact of that name
	 */
	@NonNull
	public static Intent getIntentToInsertContact(@Nullable String displayName)
	{
		return new Intent(ContactsContract.Intents.Insert.ACTION)
				.setType(ContactsContract.RawContacts.CONTENT_TYPE)
				.putExtra(ContactsContract.Intents.Insert.NAME, displayName);
	}

	/**
	 * @return whether calls and messages show their account, as with more than one account
	 *         enabled
	 */
	public static boolean showAccountTitle()
	{
		return Instance.Registration.getEnabledAccountIndexes().length > 1;
	}

	/**
	 * @return the id of the app's string of that name, 0 for none
	 */
	public static int getStringResIdByName(@Nullable String name)
	{
		return name == null ? 0 : AndroidUtil.getResources().getIdentifier(name, "string", AndroidUtil.getApplicationId());
	}

	/**
	 * @return the browser tab's address, the theme's "browser_url"; none hides the tab
	 */
	@Nullable
	public static String getTabUrl()
	{
		return Theme.getStringByKey("browser_url");
	}

	public static int getStatusBarHeight(@NonNull Resources resources)
	{
		int id = resources.getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? resources.getDimensionPixelSize(id) : 0;
	}

	/**
	 * @return whether crash reports are sent; the app sends none
	 */
	public static boolean isCrashlyticsAvailable()
	{
		return false;
	}

	/**
	 * Tells that a permission was refused for good, with an action, by default one that opens
	 * the app's settings to grant it.
	 */
	public static void showPermissionDeniedSnack(@NonNull String permission, @StringRes int message, @Nullable View.OnClickListener action,
			@NonNull View anchor, boolean indefinite, @NonNull String actionLabel)
	{
		Snackbar snackbar = Snackbar.make(anchor, message, indefinite ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG);
		snackbar.setAction(actionLabel, action != null ? action : v -> Util.showAppSettings());
		ViewUtil.applyFontToSnackbar(snackbar);
		snackbar.show();
	}

	/**
	 * @return whether Google Play services, which the Wi-Fi map's map and location need, are
	 * there; their stand-ins always are
	 */
	public static boolean isGooglePlayServicesAvailable()
	{
		return true;
	}

	@NonNull
	public static String getRegistrationStateLabel(@NonNull AccountXml account, @NonNull RegistrationState state)
	{
		switch (state)
		{
			case Registered: return AndroidUtil.getString(R.string.registration_state_registered);
			case InProgress: return AndroidUtil.getString(R.string.registration_state_in_progress);
			case Unregistering: return AndroidUtil.getString(R.string.registration_state_unregistering);
			case Error: return AndroidUtil.getString(R.string.registration_state_error);
			default: return AndroidUtil.getString(R.string.registration_state_none);
		}
	}

	@DrawableRes
	public static int getRegistrationStateIcon(@NonNull RegistrationState state)
	{
		switch (state)
		{
			case Registered: return R.drawable.account_status_registered;
			case InProgress:
			case Unregistering: return R.drawable.account_status_in_progress;
			case Error: return R.drawable.account_status_error;
			default: return R.drawable.account_status_none;
		}
	}
}
