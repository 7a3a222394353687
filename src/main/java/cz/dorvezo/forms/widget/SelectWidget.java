/*
 * Lets the user pick one of the options read from the definition. mValues and mTitles are filled
 * together, so one position indexes both. The row shows the title of the option matching the
 * current value. A tap opens a single-choice dialog with that option checked. A choice goes
 * through valueChanged, which also refreshes the shown title.
 */
package cz.dorvezo.forms.widget;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.activity.Activity;
import cz.dorvezo.gui.R;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A choice of one of its options, each {"title": "...", "value": "..."}: the row shows the chosen
 * title and a tap offers the others.
 */
public class SelectWidget extends KeyedWidget
{
	public static class Attributes extends KeyedWidget.Attributes
	{
		public static final String OPTIONS = "options";
		public static final String VALUE = "value";
	}

	private static final Log LOG = createLog(SelectWidget.class);

	@NonNull protected final List<Json> mValues = new ArrayList<>();
	@NonNull protected final List<String> mTitles = new ArrayList<>();
	@Nullable private TextView mSelected;

	public SelectWidget(@Nullable Json.Dict dict)
	{
		super(LOG, dict);
		Json.Array options = dict == null ? null : Types.asArray(dict.get(Attributes.OPTIONS));
		// Options that are not objects are skipped. An option without a value gets an empty-string
		// value, and its title may be null.
		if (options != null)
			for (Json option : options)
				if (option.asDict() != null)
				{
					mValues.add(AndroidUtil.coalesce(option.asDict().get(Attributes.VALUE), new Json("")));
					mTitles.add(Theme.getString(option.asDict().get(Attributes.TITLE)));
				}
	}

	@Nullable
	@Override
	protected View createView(@NonNull Activity activity)
	{
		mSelected = ViewUtil.API.createTextView(activity, R.attr.settingsSelectStyle);
		LinearLayout main = createColumn(activity, mSelected);
		// Called after the view exists, so the row shows the loaded value's title at once.
		setSelectedValue();
		main.setOnClickListener(v -> {
			// A read-only row ignores taps.
			if (mReadOnly)
				return;
			// When no option matches the current value, the checked position is -1 and the dialog
			// opens with nothing checked.
			new AlertDialog.Builder(activity).setTitle(mTitle)
					.setSingleChoiceItems(mTitles.toArray(new String[0]), getItemPositionByValue(getValue()), (dialog, which) -> {
						dialog.dismiss();
						onItemSelected(which);
					}).show();
		});
		return main;
	}

	protected void onItemSelected(int position)
	{
		// The stored value is the option's Json value itself. save turns it into text.
		valueChanged(mValues.get(position));
	}

	@Override
	protected void valueChanged(@NonNull Object value)
	{
		super.valueChanged(value);
		setSelectedValue();
	}

	/**
	 * Shows the title of the value's option.
	 */
	protected void setSelectedValue()
	{
		// Before createView runs there is no text view. valueChanged then still stores the value
		// but shows nothing.
		if (mSelected == null)
			return;
		int position = getItemPositionByValue(getValue());
		mSelected.setText(position < 0 ? "" : mTitles.get(position));
	}

	/**
	 * @return the position of the option with the value, -1 when none has it
	 */
	protected int getItemPositionByValue(@Nullable Object value)
	{
		// Both sides are compared as text. The value goes through Types.toString and each option's
		// value through Types.getString. The first match wins, so with duplicate values the
		// earlier title is shown.
		String text = Types.toString(value);
		for (int i = 0; i < mValues.size(); i++)
			if (AndroidUtil.equals(Types.getString(mValues.get(i)), text))
				return i;
		return -1;
	}
}
