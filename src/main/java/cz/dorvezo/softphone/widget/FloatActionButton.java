package cz.dorvezo.softphone.widget;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A round button with an icon; its background can blink between its color and another one.
 */
public class FloatActionButton extends AppCompatImageView
{
	private final GradientDrawable mBackground = new GradientDrawable();
	private int mColor = Color.GRAY;
	@Nullable private ValueAnimator mAnimator;

	public FloatActionButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mBackground.setShape(GradientDrawable.OVAL);
		mBackground.setColor(mColor);
		setBackground(mBackground);
		setScaleType(ImageView.ScaleType.CENTER);
		setClickable(true);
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

	/**
	 * @param alpha the ripple's opacity, 0 to 1
	 */
	public void setBackgroundRippleColor(int color, float alpha)
	{
		int ripple = (color & 0x00ffffff) | ((int) (alpha * 255) << 24);
		setBackground(new RippleDrawable(ColorStateList.valueOf(ripple), mBackground, null));
	}

	public void setButtonBackground(int color)
	{
		mColor = color;
		mBackground.setColor(color);
	}

	/**
	 * @return the button's color darkened, as when pressed
	 */
	public int makePressedColor()
	{
		float[] hsv = new float[3];
		Color.colorToHSV(mColor, hsv);
		hsv[2] *= 0.7f;
		return Color.HSVToColor(Color.alpha(mColor), hsv);
	}

	public void playBackgroundAnimation()
	{
		playBackgroundAnimation(makePressedColor());
	}

	/**
	 * Blinks the background between its color and the given one until stopped.
	 */
	public void playBackgroundAnimation(int color)
	{
		stopBackgroundAnimation();
		mAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), mColor, color);
		mAnimator.setDuration(500);
		mAnimator.setRepeatMode(ValueAnimator.REVERSE);
		mAnimator.setRepeatCount(ValueAnimator.INFINITE);
		mAnimator.addUpdateListener(animation -> mBackground.setColor((Integer) animation.getAnimatedValue()));
		mAnimator.start();
	}

	public void stopBackgroundAnimation()
	{
		if (mAnimator != null)
			mAnimator.cancel();
		mAnimator = null;
		mBackground.setColor(mColor);
	}
}
