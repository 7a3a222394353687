/*
 * Reads and sets the locale: apply changes both the JVM default and the configuration of the
 * application's resources, so later lookups through those resources use the new locale.
 */
package cz.dorvezo.util;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.NonNull;

import java.util.Locale;

import cz.dorvezo.ali.AndroidUtil;

public final class LocaleUtil
{
	private LocaleUtil()
	{
	}

	/**
	 * @return the locale the app runs in
	 */
	@NonNull
	public static Locale get()
	{
		return Locale.getDefault();
	}

	/**
	 * Makes the app's resources use the locale.
	 */
	@SuppressWarnings("deprecation")
	public static void apply(@NonNull Locale locale)
	{
		Locale.setDefault(locale);
		Resources resources = AndroidUtil.getApplicationContext().getResources();
		// Edits a copy, leaving the resources' own Configuration unchanged until
		// updateConfiguration applies it.
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.setLocale(locale);
		// updateConfiguration is deprecated, which is why the method suppresses the warning.
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}

	@NonNull
	public static Locale getDefaultDisplayLocale()
	{
		// The DISPLAY and FORMAT categories can differ from get(); Locale.setDefault(locale) in
		// apply sets all of them.
		return Locale.getDefault(Locale.Category.DISPLAY);
	}

	@NonNull
	public static Locale getDefaultFormatLocale()
	{
		return Locale.getDefault(Locale.Category.FORMAT);
	}
}
