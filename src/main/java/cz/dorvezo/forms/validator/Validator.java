package cz.dorvezo.forms.validator;

import android.support.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.util.Types;

/**
 * Checks a text, e.g. {"type": "Equal", "value": "1"}: the type names the class
 * cz.dorvezo.forms.validator.TYPEValidator, made with the definition's value.
 */
public abstract class Validator
{
	public static class Attributes
	{
		public static final String TYPE = "type";
		public static final String VALUE = "value";
	}

	private static final Log LOG = new Log(Validator.class);

	@Nullable
	public static Validator inflate(@Nullable Json json)
	{
		Json.Dict dict = json == null ? null : json.asDict();
		if (dict == null)
			return null;
		String type = Types.getString(dict.get(Attributes.TYPE));
		try
		{
			return (Validator) Class.forName(Validator.class.getPackage().getName() + "." + type + "Validator").getConstructor(Json.class).newInstance(dict.get(Attributes.VALUE));
		}
		catch (Exception e)
		{
			LOG.error("Validator of type %s not created: %s", type, e);
			return null;
		}
	}

	/**
	 * @return null when the text passes, else why it doesn't
	 */
	@Nullable
	public abstract String validate(@Nullable String value);
}
