package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;

/**
 * A labelled button of the call screen's rows, placed at the start, the end or the centre of its
 * row.
 */
public class ActionButton extends AppCompatButton
{
	public enum Align
	{
		START, END, CENTER
	}

	private Align mAlign = Align.CENTER;
	private boolean mRefreshOnAttachedToWindow = true;

	public ActionButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * @param refresh whether the button takes its alignment again when it is attached
	 */
	public void setRefreshOnAttachedToWindow(boolean refresh)
	{
		mRefreshOnAttachedToWindow = refresh;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (mRefreshOnAttachedToWindow)
			adjustView(mAlign);
	}

	public void adjustView(Align align)
	{
		mAlign = align;
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params instanceof LinearLayout.LayoutParams)
		{
			((LinearLayout.LayoutParams) params).gravity = align == Align.START ? Gravity.START
					: align == Align.END ? Gravity.END : Gravity.CENTER_HORIZONTAL;
			setLayoutParams(params);
		}
	}

	/**
	 * Gives the button its label, color and icon.
	 */
	public void decoreButton(String label, int color, @DrawableRes int drawableRes)
	{
		setText(label);
		setBackgroundColor(color);
		setCompoundDrawablesWithIntrinsicBounds(DrawableUtil.getRtlMirroredDrawable(getResources().getDrawable(drawableRes)), null, null, null);
	}
}
