/*
 * Looks up Android resources by name through reflection on the app's generated R$type classes and
 * returns their values, or null when absent. Overloads with a fallback substitute a default
 * instead of null. Lookups are cached per type and per name, and the whole cache is emptied by
 * clear(), which is registered with Application.onFlushCache at class load.
 */
package cz.dorvezo.reflect;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Util;
import cz.dorvezo.app.Application;

import java.util.HashMap;
import java.util.Map;

public class Resourceflector {
	private static final Log LOG = new Log(Resourceflector.class);

	/**
	 * A null cls marks a type whose R class was not found, and its name cache is then null too.
	 */
	private static final class Item {
		public final Class<?> cls;
		public final Map<String, Integer> cache;

		public Item(@Nullable Class<?> cls) {
			this.cls = cls;
			cache = this.cls == null ? null : new HashMap<>();
		}
	}

	private static final Map<String, Item> sCache = new HashMap<>();
	private static final Application.OnFlushCache sFlushCache =
			Resourceflector::clear;

	static {
		Application.onFlushCache.add(sFlushCache);
	}

	public static void clear() {
		sCache.clear();
	}

	@Nullable
	public static Boolean getBoolean(@NonNull String name) {
		int resource = resolve(name, "bool");
		// Zero is the "not found" marker returned by resolve.
		return resource == 0 ? null : AndroidUtil.getBoolean(resource);
	}

	public static boolean getBoolean(@NonNull String name, boolean fallback) {
		return Util.coalesce(getBoolean(name), fallback);
	}

	@Nullable
	public static Integer getColor(@NonNull String name) {
		int resource = resolve(name, "color");
		return resource == 0 ? null : AndroidUtil.getColor(resource);
	}

	public static int getColor(@NonNull String name, int fallback) {
		return Util.coalesce(getColor(name), fallback);
	}

	@Nullable
	public static Integer getDimension(@NonNull String name) {
		int resource = resolve(name, "dimen");
		return resource == 0 ? null : AndroidUtil.getDimension(resource);
	}

	public static int getDimension(@NonNull String name, int fallback) {
		return Util.coalesce(getDimension(name), fallback);
	}

	@Nullable
	public static Drawable getDrawable(@NonNull String name) {
		int resource = resolve(name, "drawable");
		return resource == 0 ? null : AndroidUtil.getDrawable(resource);
	}

	@Nullable
	public static Integer getId(@NonNull String name) {
		int resource = resolve(name, "id");
		// Returns the identifier itself rather than a resource value.
		return resource == 0 ? null : resource;
	}

	public static int getId(@NonNull String name, int fallback) {
		return Util.coalesce(getId(name), fallback);
	}

	@Nullable
	public static Integer getInteger(@NonNull String name) {
		int resource = resolve(name, "integer");
		return resource == 0 ? null : AndroidUtil.getInteger(resource);
	}

	public static int getInteger(@NonNull String name, int fallback) {
		return Util.coalesce(getInteger(name), fallback);
	}

	@Nullable
	public static String getString(@NonNull String name) {
		int resource = resolve(name, "string");
		return resource == 0 ? null : AndroidUtil.getString(resource);
	}

	/**
	 * Returns the resource identifier, or 0 when the type class or field is missing. A missing
	 * class is cached as Item(null), so Class.forName is not retried until clear().
	 */
	public static int resolve(@NonNull String name, @NonNull String type) {
		/* Keep a cache of classes not found to not always get exceptions */
		Item item = sCache.get(type);
		if (item == null) {
			// With an application id of com.example and type color, this yields
			// com.example.R$color.
			String cn = AndroidUtil.getApplicationId() + ".R$" + type;

			try {
				item = new Item(Class.forName(cn));
			} catch (ClassNotFoundException e) {
				LOG.error("Failed to find class %s: %s", cn, e);
			}

			if (item == null) {
				item = new Item(null);
			}

			sCache.put(type, item);
		}

		if (item.cls == null || item.cache == null) {
			return 0;
		}

		/* Keep a cache of resolved resource identifiers, missing ones as 0 */
		Integer value = item.cache.get(name);
		if (value != null) {
			// OK
		} else {
			try {
				// Reads the static field, hence the null receiver.
				value = item.cls.getField(name).getInt(null);
			} catch (NoSuchFieldException ignored) {
				// It is perfectly OK for the call to fail
			} catch (IllegalAccessException e) {
				LOG.warning("Failed to access resource %s/%s", type, name);
			}

			if (value == null) {
				// Missing or inaccessible names are cached as 0, so later lookups skip reflection.
				value = 0;
			}

			item.cache.put(name, value);
		}

		return value;
	}
}
