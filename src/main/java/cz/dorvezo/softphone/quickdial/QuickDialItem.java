package cz.dorvezo.softphone.quickdial;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;

/**
 * An entry of quick dial: who it calls, under which name, with which picture.
 */
public class QuickDialItem
{
	@NonNull private final String mId;
	@NonNull private final String mDisplayName;
	@NonNull private final String mUri;
	@Nullable private final String mFileId;

	/**
	 * @param fileId the path of the entry's picture, null for none
	 */
	public QuickDialItem(@NonNull String id, @NonNull String displayName, @NonNull String uri, @Nullable String fileId)
	{
		mId = id;
		mDisplayName = displayName;
		mUri = uri;
		mFileId = fileId;
	}

	@NonNull
	public String getId()
	{
		return mId;
	}

	@NonNull
	public String getDisplayName()
	{
		return mDisplayName;
	}

	@NonNull
	public String getUri()
	{
		return mUri;
	}

	@Nullable
	public String getFileId()
	{
		return mFileId;
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof QuickDialItem))
			return false;
		QuickDialItem item = (QuickDialItem) other;
		return mId.equals(item.mId) && mDisplayName.equals(item.mDisplayName) && mUri.equals(item.mUri)
				&& AndroidUtil.equals(mFileId, item.mFileId);
	}

	@Override
	public int hashCode()
	{
		return mId.hashCode();
	}
}
