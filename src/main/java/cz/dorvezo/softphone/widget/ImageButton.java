package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * A button with an icon whose background ripples when pressed.
 */
public class ImageButton extends AppCompatImageView
{
	private int mBackgroundColor;

	public ImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setClickable(true);
		setScaleType(ScaleType.CENTER);
	}

	public void setButtonBackground(int color)
	{
		mBackgroundColor = color;
		setBackgroundColor(color);
	}

	/**
	 * @param alpha the ripple's opacity, 0 to 1
	 */
	public void setBackgroundRippleColor(int color, float alpha)
	{
		int ripple = (color & 0x00ffffff) | ((int) (alpha * 255) << 24);
		setBackground(new RippleDrawable(ColorStateList.valueOf(ripple), new ColorDrawable(mBackgroundColor), null));
	}

	/**
	 * Makes the button twice as large as its icon.
	 */
	public void setLayoutDimensions(int width, int height)
	{
		setMinimumWidth(width * 2);
		setMinimumHeight(height * 2);
	}

	public void setIconDrawable(Drawable drawable)
	{
		setImageDrawable(drawable);
	}
}
