package cz.dorvezo.softphone.graphics.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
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
}
