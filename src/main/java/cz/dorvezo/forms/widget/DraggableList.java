/*
 * Holds the titles of a keyed list's two groups, enabled and disabled. Each title is read from the
 * definition and falls back to an app string resource when absent. Subclasses build the list
 * itself and read the titles through the getters.
 */
package cz.dorvezo.forms.widget;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.R;
import cz.dorvezo.theme.Theme;

/**
 * A list in two groups, enabled and disabled, under their titles.
 */
public abstract class DraggableList extends KeyedWidget
{
	public static class Attributes extends KeyedWidget.Attributes
	{
		public static final String TITLE_ENABLED = "titleEnabled";
		public static final String TITLE_DISABLED = "titleDisabled";
	}

	@NonNull private final String mTitleEnabled;
	@NonNull private final String mTitleDisabled;

	public DraggableList(@NonNull Log log, @Nullable Json.Dict dict)
	{
		super(log, dict);
		// Theme.getString resolves the definition's text. When there is no dict or it yields null,
		// the "enabled" or "disabled" resource string is used instead.
		mTitleEnabled = AndroidUtil.coalesce(dict == null ? null : Theme.getString(dict.get(Attributes.TITLE_ENABLED)), AndroidUtil.getString(R.string.enabled));
		mTitleDisabled = AndroidUtil.coalesce(dict == null ? null : Theme.getString(dict.get(Attributes.TITLE_DISABLED)), AndroidUtil.getString(R.string.disabled));
	}

	@NonNull
	public String getTitleEnabled()
	{
		return mTitleEnabled;
	}

	@NonNull
	public String getTitleDisabled()
	{
		return mTitleDisabled;
	}
}
