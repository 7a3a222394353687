package cz.dorvezo.ali;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A JSON value: a {@link Dict}, an {@link Array}, or a scalar (string, number, boolean).
 */
public class Json
{
	@Nullable private final Object mValue;

	public Json(@Nullable Object value)
	{
		mValue = value;
	}

	/**
	 * @return the string, number or boolean this value holds; null for a dict or an array
	 */
	@Nullable
	public Object getValue()
	{
		return mValue;
	}

	/**
	 * @return the string this value holds, or null when it holds no string
	 */
	@Nullable
	public String asString()
	{
		return mValue instanceof String ? (String) mValue : null;
	}

	@Nullable
	public Dict asDict()
	{
		return this instanceof Dict ? (Dict) this : null;
	}

	@Nullable
	public Array asArray()
	{
		return this instanceof Array ? (Array) this : null;
	}

	@Override
	public String toString()
	{
		return String.valueOf(mValue);
	}

	/**
	 * @return the value of a string, number, boolean, map, list, or an org.json object or array
	 */
	@Nullable
	public static Json of(@Nullable Object value)
	{
		if (value == null || value == JSONObject.NULL)
			return null;
		if (value instanceof Json)
			return (Json) value;
		if (value instanceof JSONObject)
		{
			Dict dict = new Dict();
			for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); )
			{
				String key = keys.next();
				dict.put(key, ((JSONObject) value).opt(key));
			}
			return dict;
		}
		if (value instanceof JSONArray)
		{
			Array array = new Array();
			for (int i = 0; i < ((JSONArray) value).length(); i++)
				array.add(((JSONArray) value).opt(i));
			return array;
		}
		if (value instanceof Map)
		{
			Dict dict = new Dict();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
				dict.put(String.valueOf(entry.getKey()), entry.getValue());
			return dict;
		}
		if (value instanceof Iterable)
		{
			Array array = new Array();
			for (Object item : (Iterable<?>) value)
				array.add(item);
			return array;
		}
		return new Json(value);
	}

	public static class Dict extends Json
	{
		@NonNull private final Map<String, Json> mMap = new LinkedHashMap<>();

		public Dict()
		{
			super(null);
		}

		@Nullable
		public Json get(@NonNull String key)
		{
			return mMap.get(key);
		}

		@NonNull
		public Dict put(@NonNull String key, @Nullable Object value)
		{
			Json json = of(value);
			if (json == null)
				mMap.remove(key);
			else
				mMap.put(key, json);
			return this;
		}
	}

	public static class Array extends Json implements Iterable<Json>
	{
		@NonNull private final List<Json> mList = new ArrayList<>();

		public Array()
		{
			super(null);
		}

		@NonNull
		public Array add(@Nullable Object value)
		{
			Json json = of(value);
			if (json != null)
				mList.add(json);
			return this;
		}

		@NonNull
		@Override
		public Iterator<Json> iterator()
		{
			return mList.iterator();
		}
	}
}
