/*
 * Rows are stacked from the top, each followed by the divider when one is set. Drawing is clipped
 * to the view's own size, so shrinking the height hides the lower rows.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws measured rows one below another, with the list's divider between them, as a single view
 * whose height can be animated.
 */
public class FakeView extends View
{
	private final List<View> mViews = new ArrayList<>();
	private Drawable mDivider;
	private int mDividerWidth;
	private int mDividerHeight;

	public FakeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void clearViews()
	{
		mViews.clear();
	}

	public void setDivider(Drawable divider, int width, int dividerHeight)
	{
		mDivider = divider;
		mDividerWidth = width;
		mDividerHeight = dividerHeight;
	}

	public void addFakeView(View child)
	{
		// Each child must already be measured, because it is laid out at the origin with its
		// measured size and drawn as it is.
		child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
		mViews.add(child);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.save();
		// Rows below the current height are cut off, which is what lets an animated height reveal
		// or hide them.
		canvas.clipRect(0, 0, getWidth(), getHeight());
		int top = 0;
		for (View view : mViews)
		{
			canvas.save();
			canvas.translate(0, top);
			view.draw(canvas);
			canvas.restore();
			top += view.getHeight();
			if (mDivider != null)
			{
				// The divider follows every row, the last one included, and spans the given width
				// rather than the view's width.
				mDivider.setBounds(0, top, mDividerWidth, top + mDividerHeight);
				mDivider.draw(canvas);
				top += mDividerHeight;
			}
		}
		canvas.restore();
	}
}
