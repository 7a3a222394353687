package cz.dorvezo.softphone.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in rows, starting a new row where one doesn't fit: the recipients'
 * bubbles after the address input.
 */
public class AddressLayout extends ViewGroup
{
	public AddressLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(flow(width, false), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		flow(r - l, true);
	}

	/**
	 * Puts the measured children in rows of that width.
	 *
	 * @param place whether to lay the children out there
	 * @return the height of the rows
	 */
	private int flow(int width, boolean place)
	{
		int x = 0;
		int y = 0;
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			if (x > 0 && x + child.getMeasuredWidth() > width)
			{
				x = 0;
				y += rowHeight;
				rowHeight = 0;
			}
			if (place)
				child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		return y + rowHeight;
	}
}
