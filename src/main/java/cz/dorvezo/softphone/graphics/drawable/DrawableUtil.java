package cz.dorvezo.softphone.graphics.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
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
}
