package cz.dorvezo.forms;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.activity.Activity;
import cz.dorvezo.forms.condition.Condition;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.util.Types;

/**
 * One item of a form, made from its definition, e.g. {"widget": "File", "key": "...", "title":
 * "..."}: the widget names the class cz.dorvezo.forms.widget.WIDGETWidget. An item with a
 * "condition" shows only while the condition holds.
 */
public abstract class Item
{
	public static class Attributes
	{
		public static final String WIDGET = "widget";
		public static final String CONDITION = "condition";
	}

	private static final Log LOG = new Log(Item.class);

	@Nullable private final Condition mCondition;
	@Nullable private View mView;
	private boolean mVisible = true;

	public Item(@Nullable Json.Dict dict)
	{
		mCondition = Condition.inflate(dict == null ? null : dict.get(Attributes.CONDITION));
	}

	/**
	 * @return the item of the definition, or null when its type is unknown or it can't be made
	 */
	@Nullable
	public static Item inflate(@NonNull Json.Dict dict)
	{
		String widget = Types.getString(dict.get(Attributes.WIDGET));
		try
		{
			return (Item) Class.forName(Item.class.getPackage().getName() + ".widget." + widget + "Widget").getConstructor(Json.Dict.class).newInstance(dict);
		}
		catch (Exception e)
		{
			LOG.error("Widget %s not created: %s", widget, e.getCause() != null ? e.getCause() : e);
			return null;
		}
	}

	@Nullable
	public Condition getCondition()
	{
		return mCondition;
	}

	/**
	 * @return the item's view, made on the first call; null when the item has none
	 */
	@Nullable
	public View getView(@NonNull Activity activity)
	{
		if (mView == null)
		{
			mView = createView(activity);
			setVisible(mVisible);
		}
		return mView;
	}

	@Nullable
	protected abstract View createView(@NonNull Activity activity);

	public boolean viewCreated()
	{
		return mView != null;
	}

	public void setVisible(boolean visible)
	{
		mVisible = visible;
		if (mView != null)
			mView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void hideView()
	{
		setVisible(false);
	}

	/**
	 * Takes the item's value from the storage; an item without a value has nothing to load.
	 */
	public void load(@NonNull Storage storage)
	{
	}

	public void save(@NonNull Storage storage)
	{
	}
}
