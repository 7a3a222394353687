package cz.dorvezo.forms.condition;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.Item;
import cz.dorvezo.util.Types;

/**
 * Whether a form item shows, e.g. {"type": "Permission", "permission": "..."}: the type names the
 * class cz.dorvezo.forms.condition.TYPECondition. The form offers each of its items to
 * {@link #bind} so that a condition can listen to the one whose changes it follows.
 */
public abstract class Condition
{
	public static class Attributes
	{
		public static final String TYPE = "type";
	}

	private static final Log LOG = createLog(Condition.class);

	@Nullable private Item mItem;

	public Condition(@Nullable Json.Dict dict)
	{
	}

	@Nullable
	public static Condition inflate(@Nullable Json json)
	{
		Json.Dict dict = json == null ? null : json.asDict();
		if (dict == null)
			return null;
		String type = Types.getString(dict.get(Attributes.TYPE));
		try
		{
			return (Condition) Class.forName(Condition.class.getPackage().getName() + "." + type + "Condition").getConstructor(Json.Dict.class).newInstance(dict);
		}
		catch (Exception e)
		{
			LOG.error("Condition of type %s not created: %s", type, e);
			return null;
		}
	}

	@NonNull
	public static Log createLog(@NonNull Class<?> cls)
	{
		return new Log(cls);
	}

	protected abstract boolean evaluate();

	public abstract void bind(@NonNull Item item);

	/**
	 * Guards the item: it shows now and later as the condition says.
	 */
	public void guard(@NonNull Item item)
	{
		mItem = item;
		conditionChanged(evaluate());
	}

	protected void conditionChanged(boolean value)
	{
		if (mItem != null)
			mItem.setVisible(value);
	}
}
