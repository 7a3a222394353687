package cz.dorvezo.softphone.message.data;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

/**
 * The preview of an album or a medium: its picture and how many media it stands for.
 */
public class PreviewItem
{
	@Nullable private final Bitmap mBitmap;
	private final int mCount;
	private final boolean mCorrupted;

	public PreviewItem(@Nullable Bitmap bitmap, int count, boolean corrupted)
	{
		mBitmap = bitmap;
		mCount = count;
		mCorrupted = corrupted;
	}

	@Nullable
	public Bitmap getBitmap()
	{
		return mBitmap;
	}

	public int getCount()
	{
		return mCount;
	}

	public boolean isCorrupted()
	{
		return mCorrupted;
	}
}
