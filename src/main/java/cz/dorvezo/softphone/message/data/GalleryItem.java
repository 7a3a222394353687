package cz.dorvezo.softphone.message.data;

import android.support.annotation.NonNull;

/**
 * A picture, video or document picked from the media store.
 */
public class GalleryItem
{
	@NonNull public final String album;
	@NonNull public final String path;
	public final long id;
	public final int mediaType;
	@NonNull public final String mimeType;
	/** how far the picture is turned, in degrees */
	public int orientation;

	public GalleryItem(@NonNull String album, @NonNull String path, long id, int mediaType, @NonNull String mimeType)
	{
		this.album = album;
		this.path = path;
		this.id = id;
		this.mediaType = mediaType;
		this.mimeType = mimeType;
	}

	public void setOrientation(int orientation)
	{
		this.orientation = orientation;
	}
}
