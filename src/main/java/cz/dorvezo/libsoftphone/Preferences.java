package cz.dorvezo.libsoftphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.util.Types;

/**
 * Settings as typed keys, kept in a preference file of their own so that they survive a restart.
 */
public class Preferences
{
	private static final Log LOG = new Log(Preferences.class);

	/**
	 * Told of a change of the keys it was registered for.
	 */
	public interface OnKeyChanged
	{
		void onKeyChanged(@NonNull Key<?> key);
	}

	@NonNull private final SharedPreferences mStore;
	@NonNull private final Map<String, Key<?>> mKeys = new HashMap<>();

	public Preferences(@NonNull String name)
	{
		mStore = AndroidUtil.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * @return the key of that name, null when there is none
	 */
	@Nullable
	public Key<?> getKey(@NonNull String name)
	{
		return mKeys.get(name);
	}

	/**
	 * Sets the keys that the element's children name to their texts; a child that names no key,
	 * or whose text doesn't fit the key, is skipped.
	 */
	public void set(@NonNull Xml values)
	{
		for (Xml child : values.getChildren())
		{
			Key<?> key = getKey(child.getName());
			try
			{
				if (key == null)
					LOG.warning("No setting %s", child.getName());
				else
					key.setText(child.getValue());
			}
			catch (NumberFormatException e)
			{
				LOG.warning("Setting %s can't be %s", child.getName(), child.getValue());
			}
		}
	}

	/**
	 * Tells the listener of each change of the keys.
	 */
	public void register(@NonNull OnKeyChanged listener, @NonNull Key<?>... keys)
	{
		for (Key<?> key : keys)
			key.mListeners.add(listener);
	}

	/**
	 * One setting: a boolean, integer, long or string value with its default.
	 */
	public class Key<T>
	{
		@NonNull private final String mName;
		@NonNull private final T mDefault;
		@NonNull private final List<OnKeyChanged> mListeners = new ArrayList<>();

		public Key(@NonNull String name, @NonNull T defaultValue)
		{
			mName = name;
			mDefault = defaultValue;
			mKeys.put(name, this);
		}

		@SuppressWarnings("unchecked")
		@NonNull
		public T get()
		{
			if (!mStore.contains(mName))
				return mDefault;
			if (mDefault instanceof Boolean)
				return (T) (Boolean) mStore.getBoolean(mName, (Boolean) mDefault);
			if (mDefault instanceof Integer)
				return (T) (Integer) mStore.getInt(mName, (Integer) mDefault);
			if (mDefault instanceof Long)
				return (T) (Long) mStore.getLong(mName, (Long) mDefault);
			return (T) mStore.getString(mName, (String) mDefault);
		}

		/**
		 * @param value the new value, null for the default
		 */
		public void set(@Nullable T value)
		{
			if (value != null && value.equals(get()) && mStore.contains(mName))
				return;
			SharedPreferences.Editor editor = mStore.edit();
			if (value == null)
				editor.remove(mName);
			else if (value instanceof Boolean)
				editor.putBoolean(mName, (Boolean) value);
			else if (value instanceof Integer)
				editor.putInt(mName, (Integer) value);
			else if (value instanceof Long)
				editor.putLong(mName, (Long) value);
			else
				editor.putString(mName, value.toString());
			editor.apply();
			for (OnKeyChanged listener : new ArrayList<>(mListeners))
				listener.onKeyChanged(this);
		}

		/**
		 * @param value the new value as text, read as the default's type; null for the default
		 */
		@SuppressWarnings("unchecked")
		public void setText(@Nullable String value)
		{
			Object typed = value == null || mDefault instanceof String ? value
					: mDefault instanceof Boolean ? Types.toBool(value, false)
					: mDefault instanceof Integer ? (Object) Integer.valueOf(value) : Long.valueOf(value);
			set((T) typed);
		}

		@Override
		public String toString()
		{
			return mName;
		}
	}
}
