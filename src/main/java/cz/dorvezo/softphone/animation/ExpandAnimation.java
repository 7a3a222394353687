/*
 * Drives a view's layout height frame by frame between two values, writing it straight into the
 * view's LayoutParams.
 */
package cz.dorvezo.softphone.animation;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's height from one value to another.
 */
public class ExpandAnimation extends Animation
{
	/**
	 * The animation state of one group of an expandable list.
	 */
	public static class GroupInfo
	{
		public boolean mAnimating;
		public int mFirstChildPosition;
		public boolean mExpanding;
		public int mFakeHeight = -1;
	}

	@NonNull private final View mView;
	private final int mFromHeight;
	private final int mToHeight;

	public ExpandAnimation(@NonNull View view, int fromHeight, int toHeight, @NonNull GroupInfo info)
	{
		mView = view;
		mFromHeight = fromHeight;
		mToHeight = toHeight;
		// The start height is applied at once, so the view begins from it before the first frame
		// runs.
		view.getLayoutParams().height = fromHeight;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		// Linear in interpolated time: from 0 to 200, a time of 0.25 gives 50. requestLayout makes
		// the new height take effect.
		mView.getLayoutParams().height = (int) (mFromHeight + (mToHeight - mFromHeight) * interpolatedTime);
		mView.requestLayout();
	}
}
