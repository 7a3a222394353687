/*
 * Draws a horizontal track with a round thumb and maps touches along it to a progress value from 0
 * to mMax. Every change, whether from touch or from code, passes through the private setProgress.
 * That method lets the subclass's adjust snap the value, clamps it, redraws, and tells the
 * listener only when the value changes. A drag reports onStartTracking, then its changes, then
 * onStopTracking.
 */
package cz.dorvezo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cz.dorvezo.util.Units;

/**
 * A horizontal slider: a track with a thumb the user drags between 0 and the maximum. Subclasses
 * decide which positions the thumb may take.
 */
public abstract class BaseSlider extends View
{
	public interface OnProgressChangeListener
	{
		void onProgressChanged(BaseSlider slider, float progress, boolean fromUser);

		void onStartTracking(BaseSlider slider);

		void onStopTracking(BaseSlider slider);
	}

	private final Paint mTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mThumb = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mMax = 100;
	private float mProgress;
	@Nullable private OnProgressChangeListener mListener;

	public BaseSlider(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
		mTrack.setColor(Color.GRAY);
		mTrack.setStrokeWidth(Units.dp(2));
		mThumb.setColor(0xff1e88e5);
	}

	/**
	 * @return the position the thumb takes for a position the user points at
	 */
	protected abstract float adjust(float progress);

	public void setMax(int max)
	{
		mMax = max;
		// Re-clamps the current progress to the new maximum. Lowering the maximum below the
		// progress moves the thumb and notifies with fromUser false.
		setProgress(mProgress);
	}

	public void setProgress(float progress)
	{
		setProgress(progress, false);
	}

	private void setProgress(float progress, boolean fromUser)
	{
		float value = Math.max(0, Math.min(mMax, adjust(progress)));
		// Equal values return here, so repeated moves to the same position fire no callbacks.
		if (value == mProgress)
			return;
		mProgress = value;
		invalidate();
		if (mListener != null)
			mListener.onProgressChanged(this, value, fromUser);
	}

	public void setOnProgressChangeListener(@Nullable OnProgressChangeListener listener)
	{
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(Units.dp(32), heightMeasureSpec));
	}

	private float radius()
	{
		// The thumb's diameter is half the view's height. The track is inset by this radius at
		// each end so that the thumb stays inside the view.
		return getHeight() / 4f;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float radius = radius();
		float y = getHeight() / 2f;
		float width = getWidth() - 2 * radius;
		canvas.drawLine(radius, y, radius + width, y, mTrack);
		// Example: a height of 64px and a width of 264px give radius 16 and track 232, so progress
		// 50 of 100 centres the thumb at 16 + 116 = 132. A zero max keeps the thumb at the start.
		canvas.drawCircle(radius + (mMax > 0 ? width * mProgress / mMax : 0), y, radius, mThumb);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!isEnabled())
			return false;
		float width = getWidth() - 2 * radius();
		// Inverts onDraw's mapping: x = 132 in that example gives (132 - 16) / 232 * 100 = 50.
		// Points past either end are clamped later, in setProgress.
		float progress = width > 0 ? (event.getX() - radius()) / width * mMax : 0;
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				// Keeps scrolling parents from taking over the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
				if (mListener != null)
					mListener.onStartTracking(this);
				setProgress(progress, true);
				return true;
			case MotionEvent.ACTION_MOVE:
				setProgress(progress, true);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				setProgress(progress, true);
				if (mListener != null)
					mListener.onStopTracking(this);
				return true;
			default:
				return false;
		}
	}
}
