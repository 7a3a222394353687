/*
 * Shows a tappable row of the widget's title and description that opens another screen. The
 * constructor reads four optional targets from the definition. createView makes the whole column
 * the tap target, and open decides what to start. When several targets are set, open uses the
 * first present in this order: account, form, activity, action.
 */
package cz.dorvezo.forms.widget;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.forms.activity.Activity;
import cz.dorvezo.forms.activity.PreferencesActivity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.Units;

/**
 * A row that opens something when tapped: another form ("form"), an account's form ("account":
 * "default" for the default account, "new" for a new one; the application names the form), a
 * screen of the app ("activity", a class name) or of the system ("action", an intent action).
 */
public class ButtonWidget extends KeyedWidget
{
	public static class Attributes extends KeyedWidget.Attributes
	{
		public static final String FORM = "form";
		public static final String ACCOUNT = "account";
		public static final String ACTIVITY = "activity";
		public static final String ACTION = "action";
	}

	private static final Log LOG = createLog(ButtonWidget.class);

	/**
	 * Read once in the constructor and never changed. A missing dict or attribute leaves a target
	 * null, so open skips it.
	 */
	@Nullable private final String mForm;
	@Nullable private final String mAccount;
	@Nullable private final String mActivity;
	@Nullable private final String mAction;

	public ButtonWidget(@Nullable Json.Dict dict)
	{
		super(LOG, dict);
		mForm = dict == null ? null : Types.getString(dict.get(Attributes.FORM));
		mAccount = dict == null ? null : Types.getString(dict.get(Attributes.ACCOUNT));
		mActivity = dict == null ? null : Types.getString(dict.get(Attributes.ACTIVITY));
		mAction = dict == null ? null : Types.getString(dict.get(Attributes.ACTION));
	}

	@Nullable
	@Override
	protected View createView(@NonNull Activity activity)
	{
		// Passing null as the value view leaves only the title and description in the column. The
		// click listener goes on the column, so tapping anywhere in the row opens the target.
		LinearLayout parent = createColumn(activity, null);
		parent.setOnClickListener(v -> open(activity));
		return parent;
	}

	/**
	 * Gives a vertical layout with 8dp of padding on the right only.
	 */
	@NonNull
	protected LinearLayout createParentLayout(@NonNull Activity activity)
	{
		LinearLayout parent = new LinearLayout(activity);
		parent.setOrientation(LinearLayout.VERTICAL);
		parent.setPadding(0, 0, Units.dp(8), 0);
		return parent;
	}

	private void open(@NonNull Activity activity)
	{
		Intent intent;
		if (mAccount != null)
		{
			// Only the exact text "default" looks up the default account id, and it falls back to
			// "" when there is none. Any other account value, such as "new", passes an empty
			// alias.
			String alias = "default".equals(mAccount) ? AndroidUtil.coalesce(Instance.Registration.getDefaultAccountId(), "") : "";
			// The form name comes from the application for that alias. When the application
			// returns null, the widget's own form attribute is used instead.
			intent = new Intent(activity, PreferencesActivity.class).putExtra(PreferencesActivity.ACCOUNT, alias)
					.putExtra(PreferencesActivity.FORM_NAME, AndroidUtil.coalesce(Application.instance().getFormName(alias), mForm));
		}
		else if (mForm != null)
			intent = new Intent(activity, PreferencesActivity.class).putExtra(PreferencesActivity.FORM_NAME, mForm);
		else if (mActivity != null)
			intent = new Intent().setClassName(activity, mActivity);
		else if (mAction != null)
			intent = new Intent(mAction);
		else
			return;
		// Each started screen gets the widget's title as the LABEL extra. With no target set, the
		// method has already returned, so a tap does nothing.
		activity.startActivity(intent.putExtra(PreferencesActivity.LABEL, mTitle));
	}
}
