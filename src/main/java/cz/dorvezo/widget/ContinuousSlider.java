package cz.dorvezo.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

/**
 * A slider whose thumb takes any position between 0 and the maximum.
 */
public class ContinuousSlider extends BaseSlider
{
	public ContinuousSlider(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected float adjust(float progress)
	{
		return progress;
	}
}
