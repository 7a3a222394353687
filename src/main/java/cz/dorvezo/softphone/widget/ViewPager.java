/*
 * Extends the support ViewPager with one flag; when the flag is false, both touch interception and
 * touch handling return false, so dragging cannot change pages.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A view pager whose swiping between pages can be turned off.
 */
public class ViewPager extends android.support.v4.view.ViewPager
{
	private boolean mSwipingEnabled = true;

	public ViewPager(Context context)
	{
		super(context);
	}

	public ViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setSwipingEnabled(boolean enabled)
	{
		mSwipingEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// The && short-circuits, so with swiping off the pager never sees the event and children
		// keep their touches.
		return mSwipingEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		return mSwipingEnabled && super.onTouchEvent(ev);
	}
}
