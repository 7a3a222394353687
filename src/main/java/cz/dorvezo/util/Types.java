package cz.dorvezo.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Json;

/**
 * Lenient conversions of loosely typed values (JSON values, attribute strings).
 */
public final class Types
{
	private Types()
	{
	}

	public interface Converter<F, T>
	{
		T convert(F from);
	}

	/**
	 * @return the text of a JSON string value, or null for anything else
	 */
	@Nullable
	public static String asString(@Nullable Json json)
	{
		return json == null ? null : json.asString();
	}

	@NonNull
	public static String asString(@Nullable Json json, @NonNull String fallback)
	{
		String value = asString(json);
		return value != null ? value : fallback;
	}

	@Nullable
	public static Json.Array asArray(@Nullable Json json)
	{
		return json == null ? null : json.asArray();
	}

	/**
	 * @return the text of a JSON scalar (string, number, boolean), or null for anything else
	 */
	@Nullable
	public static String getString(@Nullable Json json)
	{
		return json == null || json.getValue() == null ? null : json.getValue().toString();
	}

	@NonNull
	public static String getString(@Nullable Json json, @NonNull String fallback)
	{
		String value = getString(json);
		return value != null ? value : fallback;
	}

	@Nullable
	public static String toString(@Nullable Object value)
	{
		if (value instanceof Json)
			return getString((Json) value);
		return value == null ? null : value.toString();
	}

	@NonNull
	public static String toString(@Nullable Object value, @NonNull String fallback)
	{
		String string = toString(value);
		return string != null ? string : fallback;
	}

	/**
	 * @return true for "1", "true", "yes", "on", a true boolean or a non-zero number; false for
	 *         their opposites; the fallback for null or anything else
	 */
	public static boolean toBool(@Nullable Object value, boolean fallback)
	{
		if (value instanceof Json)
			value = ((Json) value).getValue();
		if (value instanceof Boolean)
			return (Boolean) value;
		if (value instanceof Number)
			return ((Number) value).doubleValue() != 0;
		if (value == null)
			return fallback;
		switch (value.toString().trim().toLowerCase(java.util.Locale.US))
		{
			case "1": case "true": case "yes": case "on":
				return true;
			case "0": case "false": case "no": case "off":
				return false;
			default:
				return fallback;
		}
	}

	/**
	 * Converts each element of from into the same place of to.
	 */
	@NonNull
	public static <F, T> T[] convert(@NonNull F[] from, @NonNull T[] to, @NonNull Converter<F, T> converter)
	{
		for (int i = 0; i < from.length && i < to.length; i++)
			to[i] = converter.convert(from[i]);
		return to;
	}
}
