package cz.dorvezo.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache that holds its most recently used values strongly and every value softly, so the
 * garbage collector may take the older ones when memory runs short.
 */
public class SoftLruCache<K, V>
{
	private final int mMaxStrong;
	@NonNull private final Map<K, SoftReference<V>> mSoft = new HashMap<>();
	@NonNull private final LinkedHashMap<K, V> mStrong;

	public SoftLruCache(int maxStrong)
	{
		mMaxStrong = maxStrong;
		mStrong = new LinkedHashMap<K, V>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
			{
				return size() > mMaxStrong;
			}
		};
	}

	@Nullable
	public synchronized V get(@NonNull K key)
	{
		V value = mStrong.get(key);
		if (value != null)
			return value;
		SoftReference<V> reference = mSoft.get(key);
		value = reference == null ? null : reference.get();
		if (value == null)
			mSoft.remove(key);
		else
			mStrong.put(key, value);
		return value;
	}

	public synchronized void put(@NonNull K key, @NonNull V value)
	{
		mStrong.put(key, value);
		mSoft.put(key, new SoftReference<>(value));
	}

	public synchronized void remove(@NonNull K key)
	{
		mStrong.remove(key);
		mSoft.remove(key);
	}

	/**
	 * @param all false releases only the strong hold, leaving the values to the garbage collector;
	 *            true forgets every value
	 */
	public synchronized void clear(boolean all)
	{
		mStrong.clear();
		if (all)
			mSoft.clear();
	}
}
