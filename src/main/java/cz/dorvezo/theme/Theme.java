package cz.dorvezo.theme;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.reflect.Resourceflector;
import cz.dorvezo.util.Types;

/**
 * The provider's theme: files in the theme folder that the application names
 * ({@link Application#getThemePath()}), with the theme's values in its {@code theme.xml}
 * ({@code <theme><string name="..">..</string><color name="..">#rrggbb</color></theme>}). A key
 * such as {@code "@call_through_contact"} is looked up there first, then among the app's own
 * resources of that name.
 */
public class Theme
{
	private static final Log LOG = new Log(Theme.class);
	private static final String VALUES = "theme.xml";
	private static Theme sInstance;

	@NonNull private final Map<String, String> mStrings = new HashMap<>();
	@NonNull private final Map<String, String> mColors = new HashMap<>();

	private Theme()
	{
		reload();
	}

	@NonNull
	public static synchronized Theme instance()
	{
		if (sInstance == null)
			sInstance = new Theme();
		return sInstance;
	}

	/**
	 * Reads the theme's values again, after the theme folder has changed.
	 */
	public void reload()
	{
		mStrings.clear();
		mColors.clear();
		File folder = getFolder();
		Xml values = folder == null ? null : Xml.load(new File(folder, VALUES));
		if (values == null)
			return;
		for (Xml value : values.getChildren())
		{
			String name = value.getAttribute("name");
			if (name == null)
				continue;
			if ("string".equals(value.getName()))
				mStrings.put(name, value.getValue());
			else if ("color".equals(value.getName()))
				mColors.put(name, value.getValue());
		}
		LOG.info("Theme loaded from %s: %d strings, %d colors", folder, mStrings.size(), mColors.size());
	}

	/**
	 * Opens a file of the theme: dir/name.extension for the first extension that exists.
	 *
	 * @param dir folder within the theme, null for its top
	 * @return the open stream, or null when the theme has no such file
	 */
	@Nullable
	public InputStream open(@Nullable String dir, @NonNull String name, @NonNull String[] extensions)
	{
		File file = find(dir, name, extensions);
		try
		{
			return file == null ? null : new FileInputStream(file);
		}
		catch (FileNotFoundException e)
		{
			return null;
		}
	}

	@Nullable
	private File find(@Nullable String dir, @NonNull String name, @NonNull String[] extensions)
	{
		File folder = getFolder();
		if (folder == null)
			return null;
		if (dir != null)
			folder = new File(folder, dir);
		for (String extension : extensions)
		{
			File file = new File(folder, name + "." + extension);
			if (file.isFile())
				return file;
		}
		return null;
	}

	@Nullable
	private static File getFolder()
	{
		return AndroidUtil.hasContext() ? Application.instance().getThemePath() : null;
	}

	/**
	 * @param key "@name" for a theme value, or a plain text returned as it is
	 */
	@Nullable
	public static String getString(@Nullable String key)
	{
		if (key == null || !key.startsWith("@"))
			return key;
		return getStringByKey(key.substring(1));
	}

	@Nullable
	public static String getString(@Nullable Json key)
	{
		return getString(Types.getString(key));
	}

	@Nullable
	public static String getStringByKey(@NonNull String name)
	{
		String value = instance().mStrings.get(name);
		return value != null ? value : Resourceflector.getString(name);
	}

	/**
	 * @return the color of a "@name" key, or null when neither the theme nor the app has it
	 */
	@Nullable
	public static Integer getColor(@NonNull String key)
	{
		String name = key.startsWith("@") ? key.substring(1) : key;
		String value = instance().mColors.get(name);
		if (value != null)
		{
			try
			{
				return Color.parseColor(value);
			}
			catch (IllegalArgumentException e)
			{
				LOG.warning("Bad theme color %s: %s", name, value);
			}
		}
		return Resourceflector.getColor(name);
	}

	/**
	 * @return the color of a "@name" key, black when there is none
	 */
	public static int getColorInt(@NonNull String key)
	{
		Integer color = getColor(key);
		return color != null ? color : Color.BLACK;
	}

	/**
	 * @return the image "name.png" of the theme, else the app's drawable of that name
	 */
	@Nullable
	public static Drawable getDrawable(@NonNull String key)
	{
		String name = key.startsWith("@") ? key.substring(1) : key;
		File file = instance().find(null, name, new String[] {"png", "jpg"});
		if (file != null)
			return new BitmapDrawable(AndroidUtil.getResources(), file.getPath());
		return Resourceflector.getDrawable(name);
	}
}
