/*
 * Ties one value to a storage key. load reads the stored text, or the default, through parseValue.
 * User edits go through valueChanged, which keeps the value, marks it changed and notifies
 * listeners. save writes the value back only after such a change. On its own the widget shows an
 * editable text field in a column with an optional title and description. Subclasses replace
 * parseValue and createView and reuse createColumn and the title and description views.
 */
package cz.dorvezo.forms.widget;

import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.TextViewCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.activity.Activity;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.ViewUtil;

/**
 * A widget whose value is kept in the storage under its key. Of its own it is a text field.
 */
public class KeyedWidget extends Widget
{
	public static class Attributes extends cz.dorvezo.forms.Item.Attributes
	{
		public static final String KEY = "key";
		public static final String TITLE = "title";
		public static final String DESCRIPTION = "description";
		public static final String READ_ONLY = "readOnly";
		/** the value while the storage has none */
		public static final String DEFAULT = "default";
		/** a text field's value is hidden, as a password */
		public static final String SECRET = "secret";
	}

	private static final Log LOG = createLog(KeyedWidget.class);

	/**
	 * The log passed in by a subclass, so save messages name the concrete widget class.
	 */
	@NonNull protected final Log mLog;
	@Nullable protected final String mKey;
	@Nullable protected final String mTitle;
	@Nullable protected final String mDescription;
	protected final boolean mReadOnly;
	@Nullable private final String mDefault;
	private final boolean mSecret;
	/**
	 * Stays null until load runs with a key.
	 */
	@Nullable private Object mValue;
	/**
	 * Set by valueChanged and cleared by save, so only edited widgets write to storage.
	 */
	private boolean mChanged;

	public KeyedWidget(@Nullable Json.Dict dict)
	{
		this(LOG, dict);
	}

	public KeyedWidget(@NonNull Log log, @Nullable Json.Dict dict)
	{
		super(dict);
		mLog = log;
		mKey = dict == null ? null : Types.getString(dict.get(Attributes.KEY));
		mTitle = dict == null ? null : Theme.getString(dict.get(Attributes.TITLE));
		mDescription = dict == null ? null : Theme.getString(dict.get(Attributes.DESCRIPTION));
		// A missing dict or attribute gives false here and for the secret flag.
		mReadOnly = dict != null && Types.toBool(dict.get(Attributes.READ_ONLY), false);
		mDefault = dict == null ? null : Types.getString(dict.get(Attributes.DEFAULT));
		mSecret = dict != null && Types.toBool(dict.get(Attributes.SECRET), false);
	}

	@Override
	public void load(@NonNull Storage storage)
	{
		// Without a key, load leaves the value alone and save does nothing, so the value lives
		// only in memory.
		if (mKey != null)
			mValue = parseValue(AndroidUtil.coalesce(storage.get(mKey), mDefault));
	}

	/**
	 * @return the widget's value of the stored text
	 */
	@Nullable
	protected Object parseValue(@Nullable String stored)
	{
		return stored;
	}

	/**
	 * Stores the value if it was changed.
	 */
	@Override
	public void save(@NonNull Storage storage)
	{
		if (mKey == null || !mChanged)
			return;
		mLog.info("Saving %s", mKey);
		// The value is stored as the text Types.toString makes of it. The next load hands that
		// text to parseValue.
		storage.set(mKey, Types.toString(mValue));
		// Clearing the flag means a second save with no edit between writes nothing.
		mChanged = false;
	}

	@Nullable
	public Object getValue()
	{
		return mValue;
	}

	@Nullable
	public String getTitle()
	{
		return mTitle;
	}

	protected void valueChanged(@NonNull Object value)
	{
		mValue = value;
		mChanged = true;
		// Listeners are told after the value is stored, so getValue called inside a listener
		// already returns the new value.
		notifyListeners(value);
	}

	@Nullable
	@Override
	protected View createView(@NonNull Activity activity)
	{
		EditText edit = new EditText(activity);
		// The text is set before the watcher is added below. Filling in the loaded value therefore
		// neither calls valueChanged nor marks the widget changed.
		edit.setText(Types.toString(mValue));
		edit.setEnabled(!mReadOnly);
		if (mSecret)
			edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(Units.dp(12), 0, Units.dp(12), 0);
		edit.setLayoutParams(params);
		edit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Every edit, even a single keystroke, stores the whole text and notifies
				// listeners again.
				valueChanged(s.toString());
			}
		});
		return createColumn(activity, edit);
	}

	/**
	 * @return a column of the title, the value's view and the description, those that there are
	 */
	@NonNull
	protected LinearLayout createColumn(@NonNull Activity activity, @Nullable View value)
	{
		LinearLayout main = new LinearLayout(activity);
		main.setOrientation(LinearLayout.VERTICAL);
		// The order is always title, value, description. Null views are skipped, so a widget
		// without a title starts with its value view.
		for (View view : new View[] {createTitleView(activity), value, createDescriptionView(activity)})
			if (view != null)
				main.addView(view);
		return main;
	}

	@Nullable
	protected View createTitleView(@NonNull Activity activity)
	{
		return createTitleView(activity, 0);
	}

	/**
	 * @return the title's text view, with an id of its own; null without a title
	 */
	@Nullable
	protected View createTitleView(@NonNull Activity activity, @AttrRes int style)
	{
		if (mTitle == null)
			return null;
		TextView title = ViewUtil.API.createTextView(activity, style);
		// A style of 0 means no style attribute, so the medium text appearance is applied. A given
		// style is left to set its own appearance.
		if (style == 0)
			TextViewCompat.setTextAppearance(title, android.R.style.TextAppearance_Medium);
		// Each call makes a fresh id, so title views built for different widgets don't share one.
		title.setId(View.generateViewId());
		title.setText(mTitle);
		title.setPadding(Units.dp(16), Units.dp(8), Units.dp(16), Units.dp(8));
		return title;
	}

	@Nullable
	protected View createDescriptionView(@NonNull Activity activity)
	{
		if (mDescription == null)
			return null;
		TextView description = new TextView(activity);
		TextViewCompat.setTextAppearance(description, android.R.style.TextAppearance_Small);
		description.setText(mDescription);
		description.setPadding(Units.dp(16), 0, Units.dp(16), Units.dp(8));
		return description;
	}
}
