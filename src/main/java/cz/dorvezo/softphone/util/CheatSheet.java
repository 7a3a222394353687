package cz.dorvezo.softphone.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/**
 * Shows a view's description as a toast below it when the view is long pressed.
 */
public final class CheatSheet
{
	private CheatSheet()
	{
	}

	/**
	 * Shows the view's content description.
	 */
	public static void setup(@NonNull View view)
	{
		view.setOnLongClickListener(v -> show(v, v.getContentDescription()));
	}

	public static void setup(@NonNull View view, @Nullable CharSequence text)
	{
		view.setOnLongClickListener(v -> show(v, text));
	}

	private static boolean show(@NonNull View view, @Nullable CharSequence text)
	{
		if (TextUtils.isEmpty(text))
			return false;
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		Toast toast = Toast.makeText(view.getContext(), text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP | Gravity.START, location[0], location[1] + view.getHeight());
		toast.show();
		return true;
	}
}
