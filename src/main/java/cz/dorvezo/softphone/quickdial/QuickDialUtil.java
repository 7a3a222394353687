package cz.dorvezo.softphone.quickdial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Log;

public final class QuickDialUtil
{
	private static final Log LOG = new Log(QuickDialUtil.class);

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
}
