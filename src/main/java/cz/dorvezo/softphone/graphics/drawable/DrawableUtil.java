package cz.dorvezo.softphone.graphics.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Pair;
import android.view.View;

import java.io.File;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.contact.Contact;
import cz.dorvezo.softphone.widget.FloatActionButton;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.Types;

public final class DrawableUtil
{
	private DrawableUtil()
	{
	}

	/**
	 * @return the contact's picture (its "avatar"), or fallback when it has none
	 */
	@Nullable
	public static Bitmap getContactPhoto(@Nullable Bitmap fallback, @NonNull ContactId contactId)
	{
		Json.Dict contact = Instance.Contacts.get(contactId);
		String avatar = contact == null ? null : Types.asString(contact.get("avatar"));
		Bitmap photo = avatar == null ? null : BitmapFactory.decodeFile(Instance.Contacts.getAvatarPath(contactId.source, avatar).getPath());
		return photo != null ? photo : fallback;
	}

	/**
	 * Tints the drawable with the color.
	 */
	@Nullable
	public static Drawable setDrawableColor(@Nullable Drawable drawable, @ColorInt int color)
	{
		if (drawable != null)
			drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		return drawable;
	}

	/**
	 * Makes the view's background, or the view itself when it has none, that opaque.
	 *
	 * @param alpha 0 (transparent) to 255 (opaque)
	 */
	public static void setButtonAlpha(@NonNull View view, int alpha)
	{
		Drawable background = view.getBackground();
		if (background != null)
			background.mutate().setAlpha(alpha);
		else
			view.setAlpha(alpha / 255f);
	}

	/**
	 * Gives the button its icon and color, at 72 dp when large, else 48 dp.
	 */
	public static void decorateButton(@NonNull FloatActionButton button, @Nullable Drawable icon, @ColorInt int color, boolean large)
	{
		button.setIconDrawable(icon);
		button.setButtonBackground(color);
		int size = Units.dp(large ? 72 : 48);
		button.setMinimumWidth(size);
		button.setMinimumHeight(size);
	}

	/**
	 * @return the drawable, mirrored in right-to-left layouts
	 */
	@Nullable
	public static Drawable getRtlMirroredDrawable(@Nullable Drawable drawable)
	{
		if (drawable != null)
			DrawableCompat.setAutoMirrored(drawable, true);
		return drawable;
	}

	@Nullable
	private static File getAvatarFile(@Nullable ContactId contactId, boolean large)
	{
		Json.Dict contact = contactId == null ? null : Instance.Contacts.get(contactId);
		String avatar = contact == null ? null : Types.asString(contact.get(large ? "largeAvatar" : "avatar"));
		if (avatar == null && large)
			return getAvatarFile(contactId, false);
		return avatar == null ? null : Instance.Contacts.getAvatarPath(contactId.source, avatar);
	}

	/**
	 * @return the contact's picture, the large one if asked for and there is one, else null
	 */
	@Nullable
	public static Bitmap getContactPhoto(@Nullable ContactId contactId, boolean large)
	{
		File file = getAvatarFile(contactId, large);
		return file == null ? null : BitmapFactory.decodeFile(file.getPath());
	}

	/**
	 * @return the width and height of the contact's picture, null when it has none
	 */
	@Nullable
	public static Pair<Integer, Integer> getAvatarSize(@Nullable ContactId contactId, boolean large)
	{
		File file = getAvatarFile(contactId, large);
		return file == null ? null : getImageSize(file);
	}

	/**
	 * @return the width and height of the image in the file, null when it is none
	 */
	@Nullable
	public static Pair<Integer, Integer> getImageSize(@NonNull File file)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		return options.outWidth > 0 ? new Pair<>(options.outWidth, options.outHeight) : null;
	}

	@NonNull
	public static Drawable getDefaultAvatarForContact(@Nullable Contact contact)
	{
		return new ContactDrawable(contact == null ? null : contact.getDisplayName());
	}

	@Nullable
	public static Bitmap getContactPhoto(@Nullable ContactId contactId)
	{
		return getContactPhoto(contactId, false);
	}

	/**
	 * @return a rectangle of the color with corners of that radius
	 */
	@NonNull
	public static Drawable getRoundRect(@ColorInt int color, float radius)
	{
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setCornerRadius(radius);
		return drawable;
	}

	/**
	 * @return the party's picture, else a disc with the initial of its name or address
	 */
	@NonNull
	public static Drawable getAvatarDrawableForParty(@NonNull StreamParty party)
	{
		return ContactDrawable.getContactDrawable(party.contactId == null ? null : getContactPhoto(party.contactId), party.displayName,
				party.getCurrentTransportUri());
	}

	/**
	 * @return the overlay drawn in the middle of a copy of the base
	 */
	@NonNull
	public static Bitmap mergeOverlayImage(@NonNull Bitmap base, @NonNull Bitmap overlay)
	{
		Bitmap merged = base.copy(Bitmap.Config.ARGB_8888, true);
		new Canvas(merged).drawBitmap(overlay, (base.getWidth() - overlay.getWidth()) / 2f, (base.getHeight() - overlay.getHeight()) / 2f, null);
		return merged;
	}

	/**
	 * @return the picture in the middle of a light square of that size
	 */
	@NonNull
	public static Bitmap getDefaultPreview(@NonNull Bitmap picture, int size)
	{
		Bitmap preview = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(preview);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(picture, (size - picture.getWidth()) / 2f, (size - picture.getHeight()) / 2f, null);
		return preview;
	}

	/**
	 * @return the pressed drawable while pressed, else the normal one
	 */
	@NonNull
	public static Drawable getStateListDrawable(@NonNull Drawable pressed, @NonNull Drawable normal)
	{
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] {android.R.attr.state_pressed}, pressed);
		drawable.addState(new int[0], normal);
		return drawable;
	}
}
