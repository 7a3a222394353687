package cz.dorvezo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.util.Units;

/**
 * A bar across the screen with a switch that turns a whole feature on or off; a tap anywhere on
 * the bar flips it. The bar's label is its android:text.
 */
public class SwitchBar extends LinearLayout
{
	public interface OnCheckedChangedListener
	{
		void onCheckedChanged(boolean isChecked);
	}

	private final SwitchCompat mSwitch;
	@Nullable private OnCheckedChangedListener mListener;

	public SwitchBar(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		int padding = Units.dp(16);
		setPadding(padding, padding, padding, padding);
		TextView label = new TextView(context);
		if (attrs != null)
		{
			TypedArray array = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.text});
			label.setText(array.getText(0));
			array.recycle();
		}
		addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		mSwitch = new SwitchCompat(context);
		mSwitch.setClickable(false);
		addView(mSwitch);
		setOnClickListener(v -> {
			setChecked(!isChecked());
			if (mListener != null)
				mListener.onCheckedChanged(isChecked());
		});
	}

	public boolean isChecked()
	{
		return mSwitch.isChecked();
	}

	/**
	 * Sets the switch without telling the listener.
	 */
	public void setChecked(boolean checked)
	{
		mSwitch.setChecked(checked);
	}

	public void setOnCheckedChangedListener(@Nullable OnCheckedChangedListener listener)
	{
		mListener = listener;
	}
}
