/*
 * Applies the app's default typeface to view trees, menu titles and snackbars, and hides API-level
 * differences in layout direction. applyFont walks a view tree depth-first and sets the font on
 * each TextView it reaches. setDialogShowListener and applyFontToSnackbar both reuse it. API holds
 * one Api16 or Api17, picked by SDK level, so callers ask it for RelativeLayout rules, RTL checks
 * and layout direction without checking the version themselves.
 */
package cz.dorvezo.util;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import cz.dorvezo.app.Application;

/**
 * View helpers: the app's font on dialogs, snackbars and menus, and layout direction.
 */
public final class ViewUtil
{
	/**
	 * Chosen once at class load: API 17 and later know layout directions.
	 */
	public static final Api16 API = Build.VERSION.SDK_INT >= 17 ? new Api17() : new Api16();

	private ViewUtil()
	{
	}

	/**
	 * Gives the dialog's texts the app's font once it shows.
	 */
	public static void setDialogShowListener(@NonNull Dialog dialog)
	{
		// The decor view is walked only once the dialog has shown, after its content is set up.
		// Dialog keeps a single show listener, so this replaces any listener set before.
		dialog.setOnShowListener(d -> applyFont(dialog.getWindow().getDecorView()));
	}

	public static void applyFontToSnackbar(@NonNull Snackbar snackbar)
	{
		applyFont(snackbar.getView());
	}

	private static void applyFont(@NonNull View view)
	{
		// Buttons and other TextView subclasses get the font too, and the recursion below reaches
		// every descendant of a ViewGroup.
		if (view instanceof TextView)
			((TextView) view).setTypeface(Application.instance().getDefaultFont());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				applyFont(((ViewGroup) view).getChildAt(i));
	}

	public static class Api16
	{
		/**
		 * Sets the app's font on the menu's item titles.
		 *
		 * @param subMenus whether the items of sub-menus get it too
		 */
		public void applyFontToMenu(@NonNull Menu menu, boolean subMenus)
		{
			Typeface font = Application.instance().getDefaultFont();
			for (int i = 0; i < menu.size(); i++)
			{
				MenuItem item = menu.getItem(i);
				if (item.getTitle() != null)
				{
					// The font goes into the title itself, as a span over its full length.
					// INCLUSIVE_INCLUSIVE extends the span to text inserted at either end. Items
					// whose title is null are left as they are.
					SpannableString title = new SpannableString(item.getTitle());
					title.setSpan(new FontSpan(font), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					item.setTitle(title);
				}
				// The recursive call passes true, so every level of nested sub-menus is reached.
				if (subMenus && item.hasSubMenu())
					applyFontToMenu(item.getSubMenu(), true);
			}
		}

		@NonNull
		public Button createButton(@NonNull Context context, @AttrRes int style)
		{
			// Null attrs leave the style attribute and the theme as the only sources of the
			// button's look.
			return new Button(context, null, style);
		}

		@NonNull
		public TextView createTextView(@NonNull Context context, @AttrRes int style)
		{
			return new TextView(context, null, style);
		}

		public int getRuleParentStart()
		{
			// On API 16 RelativeLayout has no start or end rules, so start maps to left and end to
			// right. This matches the left-to-right direction that isRtl reports at this level.
			return RelativeLayout.ALIGN_PARENT_LEFT;
		}

		public int getRuleParentEnd()
		{
			return RelativeLayout.ALIGN_PARENT_RIGHT;
		}

		public boolean isRtl()
		{
			return false;
		}

		public boolean isRtl(@NonNull View view)
		{
			return false;
		}

		public void setElevation(@NonNull View view, int elevation)
		{
			ViewCompat.setElevation(view, elevation);
		}

		/**
		 * Gives the view the layout direction of the current locale.
		 */
		public void setLayoutDirection(@NonNull View view)
		{
		}
	}

	@TargetApi(17)
	public static class Api17 extends Api16
	{
		@Override
		public int getRuleParentStart()
		{
			return RelativeLayout.ALIGN_PARENT_START;
		}

		@Override
		public int getRuleParentEnd()
		{
			return RelativeLayout.ALIGN_PARENT_END;
		}

		@Override
		public boolean isRtl()
		{
			// Reads the default locale's direction, not any view's, so a right-to-left language
			// gives true even before any view is laid out.
			return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
		}

		@Override
		public boolean isRtl(@NonNull View view)
		{
			// The view's resolved direction, which can differ from the locale's when the view or
			// one of its parents set its own direction.
			return view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
		}

		@Override
		public void setLayoutDirection(@NonNull View view)
		{
			// Sets an explicit RTL or LTR value taken from the locale, replacing inherit or
			// locale-based values the view had.
			view.setLayoutDirection(isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
		}
	}

	/**
	 * A span drawing its text in a given typeface.
	 */
	static class FontSpan extends TypefaceSpan
	{
		@NonNull private final Typeface mFont;

		FontSpan(@NonNull Typeface font)
		{
			// The family name only satisfies TypefaceSpan's constructor. Both overrides below put
			// mFont on the paint, so text is measured and drawn in the same typeface.
			super("sans-serif");
			mFont = font;
		}

		@Override
		public void updateDrawState(@NonNull android.text.TextPaint paint)
		{
			paint.setTypeface(mFont);
		}

		@Override
		public void updateMeasureState(@NonNull android.text.TextPaint paint)
		{
			paint.setTypeface(mFont);
		}
	}
}
