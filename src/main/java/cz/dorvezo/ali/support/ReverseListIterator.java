package cz.dorvezo.ali.support;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Iterates a list from its last element to its first. It walks a copy, so the loop's body may
 * change the list (e.g. an activity that leaves it when it finishes).
 */
public class ReverseListIterator<T> implements Iterable<T>, Iterator<T>
{
	@NonNull private final ListIterator<T> mIterator;

	public ReverseListIterator(@NonNull List<T> list)
	{
		mIterator = new ArrayList<>(list).listIterator(list.size());
	}

	@NonNull
	@Override
	public Iterator<T> iterator()
	{
		return this;
	}

	@Override
	public boolean hasNext()
	{
		return mIterator.hasPrevious();
	}

	@Override
	public T next()
	{
		return mIterator.previous();
	}
}
