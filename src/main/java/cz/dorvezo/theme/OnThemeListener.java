package cz.dorvezo.theme;

import android.support.annotation.NonNull;

import cz.dorvezo.theme.rule.Rule;

/**
 * A view that styles itself when a theme rule is applied to it.
 */
public interface OnThemeListener
{
	/**
	 * @return true when the view handled the rule itself, so the theme leaves the view alone
	 */
	boolean onTheme(@NonNull Rule rule);
}
