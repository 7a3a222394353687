/*
 * Accepts a text equal to the definition's value, read as a string, by returning null. Any other
 * text returns a message naming that value.
 */
package cz.dorvezo.forms.validator;

import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.util.Types;

/**
 * Passes only the text of its value.
 */
public class EqualValidator extends Validator
{
	@Nullable private final String mValue;

	public EqualValidator(@Nullable Json value)
	{
		mValue = Types.getString(value);
	}

	@Nullable
	@Override
	public String validate(@Nullable String value)
	{
		return AndroidUtil.equals(mValue, value) ? null : "Not " + mValue;
	}
}
