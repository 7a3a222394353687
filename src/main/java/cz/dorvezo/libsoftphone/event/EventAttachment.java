package cz.dorvezo.libsoftphone.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

/**
 * A file sent with a message: its content once it is here, its type, and its transfer status.
 */
public class EventAttachment
{
	/** Not transferred yet */
	public static final int STATUS_PENDING = 0;
	/** The transfer failed */
	public static final int STATUS_FAILED = 1;
	/** Transferred */
	public static final int STATUS_DONE = 2;

	@NonNull private final String mId;
	@NonNull private final String mContentType;
	@Nullable private File mContent;
	private int mStatus;
	@Nullable private final byte[] mNetworkThumbnail;

	public EventAttachment(@NonNull String id, @NonNull String contentType, @Nullable File content, int status, @Nullable byte[] networkThumbnail)
	{
		mId = id;
		mContentType = contentType;
		mContent = content;
		mStatus = status;
		mNetworkThumbnail = networkThumbnail;
	}

	@NonNull
	public String getId()
	{
		return mId;
	}

	@NonNull
	public String getContentType()
	{
		return mContentType;
	}

	/**
	 * @return the file that holds the content, null while it is still at the sender's side
	 */
	@Nullable
	public File getContent()
	{
		return mContent;
	}

	public void setContent(@Nullable File content)
	{
		mContent = content;
	}

	public int getStatus()
	{
		return mStatus;
	}

	public void setStatus(int status)
	{
		mStatus = status;
	}

	/**
	 * @return the small preview image that came with the message, or null
	 */
	@Nullable
	public byte[] getNetworkThumbnail()
	{
		return mNetworkThumbnail;
	}

	/**
	 * @return the attachment's value of that name (e.g. the uploader's response code) that the
	 *         engine keeps; the engine stand-in keeps none
	 */
	@Nullable
	public String getAttribute(@NonNull String name)
	{
		return null;
	}
}
