/*
 * Shrinks the text during measurement so that the whole text fits on one line of the available
 * width, but never below half the requested size. mFullSize keeps the requested size in pixels,
 * onMeasure derives the shown size from it, and setTextSize updates it.
 */
package cz.dorvezo.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A text view that shrinks its font, down to half its size, so that a single line of its text
 * fits its width.
 */
public class AutoAdjustFontTextView extends AppCompatTextView
{
	private float mFullSize;

	public AutoAdjustFontTextView(Context context)
	{
		super(context);
		mFullSize = getTextSize();
	}

	public AutoAdjustFontTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mFullSize = getTextSize();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && width > 0 && getText().length() > 0)
		{
			getPaint().setTextSize(mFullSize);
			float textWidth = getPaint().measureText(getText().toString());
			// Example: a full size of 40px, text 300px wide and 200px of room give 40*200/300 ≈
			// 26.7px. With 100px of room the result would be 13.3px, so the 20px floor is used.
			float size = textWidth > width ? Math.max(mFullSize * width / textWidth, mFullSize / 2) : mFullSize;
			if (size != getTextSize())
				super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void setTextSize(int unit, float size)
	{
		super.setTextSize(unit, size);
		mFullSize = getTextSize();
	}
}
