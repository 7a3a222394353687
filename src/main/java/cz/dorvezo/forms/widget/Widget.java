/*
 * Keeps the listeners of a form item's value. Subclasses call notifyListeners when the value
 * changes. bindListener does no duplicate check, so a listener bound twice is told twice.
 */
package cz.dorvezo.forms.widget;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * A form item whose value changes are told to its listeners.
 */
public abstract class Widget extends cz.dorvezo.forms.Item
{
	public interface Listener
	{
		void onValueChanged(@NonNull Object value);
	}

	@NonNull private final List<Listener> mListeners = new ArrayList<>();

	public Widget(@Nullable Json.Dict dict)
	{
		super(dict);
	}

	@NonNull
	public static Log createLog(@NonNull Class<?> cls)
	{
		return new Log(cls);
	}

	public void bindListener(@NonNull Listener listener)
	{
		mListeners.add(listener);
	}

	protected void notifyListeners(@NonNull Object value)
	{
		// Iterates over a copy, so a listener that binds another while being told can't disturb
		// the loop.
		for (Listener listener : new ArrayList<>(mListeners))
			listener.onValueChanged(value);
	}
}
