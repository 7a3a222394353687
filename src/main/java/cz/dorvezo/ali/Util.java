/*
 * Aliases that forward to AndroidUtil's null fallback and array lookup, so both reach the same
 * logic.
 */
package cz.dorvezo.ali;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public final class Util
{
	private Util()
	{
	}

	/**
	 * @return value unless it is null, fallback otherwise
	 */
	public static <T> T coalesce(@Nullable T value, T fallback)
	{
		return AndroidUtil.coalesce(value, fallback);
	}

	/**
	 * The lookup goes through Arrays.asList and equals, so a null value matches a null element.
	 */
	public static boolean contains(@NonNull String[] array, @Nullable String value)
	{
		return AndroidUtil.contains(array, value);
	}
}
