package cz.dorvezo.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * One row of a settings list: its title, an optional description, and the value it stands for.
 */
public class ItemData<T>
{
	@Nullable private final String mTitle;
	@Nullable private final String mDescription;
	@NonNull private final T mValue;
	private boolean mShowDescription;
	private final boolean mClickable;

	/**
	 * @param clickable whether a tap on the row is told to the list's listener
	 */
	public ItemData(@Nullable String title, @Nullable String description, @NonNull T value, boolean showDescription, boolean clickable)
	{
		mTitle = title;
		mDescription = description;
		mValue = value;
		mShowDescription = showDescription;
		mClickable = clickable;
	}

	public ItemData(@Nullable String title, @NonNull T value, boolean showDescription)
	{
		this(title, null, value, showDescription, false);
	}

	@Nullable
	public String getTitle()
	{
		return mTitle;
	}

	@Nullable
	public String getDescription()
	{
		return mShowDescription ? mDescription : null;
	}

	@NonNull
	public T getValue()
	{
		return mValue;
	}

	public void setShowDescription(boolean showDescription)
	{
		mShowDescription = showDescription;
	}

	public boolean isClickable()
	{
		return mClickable;
	}
}
