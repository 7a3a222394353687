package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bottom sheet that the code shows and hides: it starts hidden.
 */
public class SimpleBottomSheetBehavior extends BottomSheetBehavior<View>
{
	public SimpleBottomSheetBehavior(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setHideable(true);
		setState(STATE_HIDDEN);
	}

	/**
	 * @return the behaviour that the view's layout gives it
	 */
	@NonNull
	public static SimpleBottomSheetBehavior from(@NonNull View view)
	{
		return (SimpleBottomSheetBehavior) ((CoordinatorLayout.LayoutParams) view.getLayoutParams()).getBehavior();
	}
}
