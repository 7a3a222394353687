package cz.dorvezo.softphone.graphics.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cz.dorvezo.libsoftphone.contacts.ContactId;

/**
 * A contact without a picture: a disc in a colour of its own with the initial of its name.
 */
public class ContactDrawable extends Drawable
{
	private static final int[] COLORS = {0xff1e88e5, 0xff43a047, 0xffe53935, 0xff8e24aa, 0xfffb8c00, 0xff00897b};

	@NonNull private final Paint mDisc = new Paint(Paint.ANTI_ALIAS_FLAG);
	@NonNull private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
	@NonNull private final String mInitial;

	/** the contact's picture, drawn in the disc instead of the initial */
	@Nullable private Bitmap mPhoto;

	/**
	 * @return the picture in a disc
	 */
	@NonNull
	public static ContactDrawable getImageForContact(@NonNull Bitmap photo)
	{
		ContactDrawable drawable = new ContactDrawable(null);
		drawable.mPhoto = photo;
		drawable.mDisc.setShader(new BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		return drawable;
	}

	/**
	 * @return the picture in a disc, else a disc with the initial of the name (or of the address)
	 */
	@NonNull
	public static ContactDrawable getContactDrawable(@Nullable Bitmap photo, @Nullable String name, @Nullable String uri)
	{
		return photo != null ? getImageForContact(photo) : new ContactDrawable(TextUtils.isEmpty(name) ? uri : name);
	}

	public ContactDrawable(@Nullable String name)
	{
		mInitial = TextUtils.isEmpty(name) ? "" : name.substring(0, 1).toUpperCase();
		mDisc.setColor(COLORS[Math.abs((name == null ? "" : name).hashCode()) % COLORS.length]);
		mText.setColor(Color.WHITE);
		mText.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	public void draw(@NonNull Canvas canvas)
	{
		Rect bounds = getBounds();
		float radius = Math.min(bounds.width(), bounds.height()) / 2f;
		if (mPhoto != null)
		{
			Matrix scale = new Matrix();
			scale.setRectToRect(new RectF(0, 0, mPhoto.getWidth(), mPhoto.getHeight()), new RectF(bounds), Matrix.ScaleToFit.CENTER);
			mDisc.getShader().setLocalMatrix(scale);
		}
		canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, mDisc);
		mText.setTextSize(radius);
		canvas.drawText(mInitial, bounds.exactCenterX(), bounds.exactCenterY() - (mText.descent() + mText.ascent()) / 2, mText);
	}

	@Override
	public void setAlpha(int alpha)
	{
		mDisc.setAlpha(alpha);
		mText.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(@Nullable ColorFilter colorFilter)
	{
		mDisc.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.TRANSLUCENT;
	}

	/**
	 * @return the contact's picture, else a disc with the initial of the name (or of the address)
	 */
	@NonNull
	public static Bitmap getNotificationBitmap(@Nullable ContactId contactId, @Nullable String name, @Nullable String uri, int size)
	{
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		ContactDrawable drawable = new ContactDrawable(TextUtils.isEmpty(name) ? uri : name);
		drawable.setBounds(0, 0, size, size);
		drawable.draw(new Canvas(bitmap));
		return contactId == null ? bitmap : DrawableUtil.getContactPhoto(bitmap, contactId);
	}

	/**
	 * @return the drawable drawn on a bitmap of that size
	 */
	@NonNull
	public static Bitmap drawableToBitmap(@NonNull Drawable drawable, int width, int height)
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * @return the drawable drawn on a bitmap of its own size
	 */
	@NonNull
	public static Bitmap drawableToBitmap(@NonNull Drawable drawable)
	{
		return drawableToBitmap(drawable, Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()));
	}
}
