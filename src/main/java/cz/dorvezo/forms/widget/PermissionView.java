package cz.dorvezo.forms.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A row that asks for a permission when tapped, until it is granted.
 */
public class PermissionView extends AppCompatTextView
{
	public interface OnPermissionRequested
	{
		void onPermissionRequested(@NonNull PermissionView view);
	}

	@Nullable private OnPermissionRequested mOnPermissionRequested;

	public PermissionView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOnClickListener(v -> {
			if (mOnPermissionRequested != null)
				mOnPermissionRequested.onPermissionRequested(this);
		});
	}

	public void setOnPermissionRequested(@Nullable OnPermissionRequested listener)
	{
		mOnPermissionRequested = listener;
	}

	/**
	 * A granted permission's row can't be tapped and is dimmed.
	 */
	public void adjustForPermissionState(boolean granted)
	{
		setEnabled(!granted);
		setAlpha(granted ? 0.5f : 1f);
	}
}
