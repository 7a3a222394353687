package cz.dorvezo.softphone.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.softphone.graphics.drawable.ContactDrawable;
import cz.dorvezo.softphone.message.AttachmentConstant;
import cz.dorvezo.softphone.message.data.GalleryItem;

/**
 * Pictures, previews and files of the messages' attachments.
 */
public final class MediaUtils
{
	/** the media picked for the message being written, by their id in the media store */
	public static final Map<Long, GalleryItem> SELECTED_ITEMS = new LinkedHashMap<>();

	private MediaUtils()
	{
	}

	public static boolean isAudioFile(@Nullable String contentType)
	{
		return contentType != null && contentType.startsWith("audio/");
	}

	/**
	 * @return whether the attachment's content is in its file
	 */
	public static boolean isDownloaded(@NonNull EventAttachment attachment)
	{
		return attachment.getContent() != null && attachment.getContent().length() > 0;
	}

	/**
	 * @return the file's extension with its dot, "" for none
	 */
	@NonNull
	public static String getFileExtension(@NonNull String path)
	{
		int dot = path.lastIndexOf('.');
		return dot > path.lastIndexOf('/') ? path.substring(dot) : "";
	}

	/**
	 * @return a new file for a voice message, in the app's data folder
	 */
	@NonNull
	public static File getRecordingFilePath()
	{
		File folder = new File(Application.Path.data(), "voice");
		folder.mkdirs();
		return new File(folder, "voice-" + System.currentTimeMillis() + ".ogg");
	}

	/**
	 * @return the media store's thumbnail of the image or video of that id, at most that size
	 */
	@Nullable
	public static Bitmap getThumbnail(long id, int mediaType, int size)
	{
		Bitmap thumbnail = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
				? MediaStore.Video.Thumbnails.getThumbnail(AndroidUtil.getApplicationContext().getContentResolver(), id, MediaStore.Video.Thumbnails.MINI_KIND, null)
				: MediaStore.Images.Thumbnails.getThumbnail(AndroidUtil.getApplicationContext().getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
		return thumbnail == null ? null : ThumbnailUtils.extractThumbnail(thumbnail, size, size);
	}

	/**
	 * @return the bitmap turned by the degrees
	 */
	@Nullable
	public static Bitmap rotate(@Nullable Bitmap bitmap, int degrees)
	{
		if (bitmap == null || degrees == 0)
			return bitmap;
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * @return the icon on a grey square of that size
	 */
	@NonNull
	public static Bitmap getErrorIcon(@DrawableRes int icon, int size)
	{
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.LTGRAY);
		Bitmap drawn = ContactDrawable.drawableToBitmap(AndroidUtil.getDrawable(icon));
		canvas.drawBitmap(drawn, (size - drawn.getWidth()) / 2f, (size - drawn.getHeight()) / 2f, null);
		return bitmap;
	}

	/**
	 * @return the preview that the sender's side gave the attachment, that many thumbnails large
	 */
	@Nullable
	public static Bitmap getNetworkThumbPreview(@Nullable byte[] thumbnail, int scale)
	{
		Bitmap bitmap = thumbnail == null ? null : BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
		return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, AttachmentConstant.THUMB_SIZE * scale, AttachmentConstant.THUMB_SIZE * scale);
	}

	/**
	 * @return a preview of the attachment's picture or video
	 */
	@Nullable
	public static Bitmap generateLocalThumb(@NonNull EventAttachment attachment)
	{
		String path = attachment.getContent().getPath();
		Bitmap bitmap = attachment.getContentType().startsWith("video/")
				? ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND)
				: BitmapFactory.decodeFile(path);
		return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, AttachmentConstant.THUMB_SIZE, AttachmentConstant.THUMB_SIZE);
	}

	/**
	 * @return a square for a document, with its extension written in it
	 */
	@NonNull
	public static Drawable getDocumentDrawable(@NonNull String path, @NonNull Paint paint, @NonNull Rect bounds, int scale, int topMargin)
	{
		int size = AttachmentConstant.THUMB_SIZE * scale;
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.LTGRAY);
		String extension = getFileExtension(path);
		String text = TextUtils.isEmpty(extension) ? "?" : Utils.toUpperCase(extension.substring(1));
		paint.setColor(Color.DKGRAY);
		paint.setTextSize(size / 4f);
		paint.getTextBounds(text, 0, text.length(), bounds);
		canvas.drawText(text, (size - bounds.width()) / 2f, (size + bounds.height()) / 2f + topMargin, paint);
		return new BitmapDrawable(AndroidUtil.getResources(), bitmap);
	}
}
