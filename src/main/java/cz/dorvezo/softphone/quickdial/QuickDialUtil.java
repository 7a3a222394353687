package cz.dorvezo.softphone.quickdial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;

public final class QuickDialUtil
{
	private static final Log LOG = new Log(QuickDialUtil.class);
	@Nullable private static QuickDialStorage sStorage;
	@Nullable private static Application sStorageOwner;

	private QuickDialUtil()
	{
	}

	/**
	 * Moves quick dial entries of an older storage into {@link QuickDialStorage}. This app keeps
	 * them there from its first start on, so there is nothing older to move.
	 */
	public static void migrate()
	{
		LOG.debug("Quick dial: no older storage to migrate");
	}

	/**
	 * @return the item's picture, null when it has none
	 */
	@Nullable
	public static Bitmap loadLargePhoto(@NonNull Context context, @NonNull QuickDialItem item)
	{
		return item.getFileId() == null ? null : BitmapFactory.decodeFile(item.getFileId());
	}

	/**
	 * @return the running application's quick dial items, read from its data folder the first time
	 */
	@MainThread
	@NonNull
	public static QuickDialStorage getStorage()
	{
		if (sStorage == null || sStorageOwner != Application.instance())
		{
			sStorage = new QuickDialStorage();
			sStorageOwner = Application.instance();
		}
		return sStorage;
	}
}
