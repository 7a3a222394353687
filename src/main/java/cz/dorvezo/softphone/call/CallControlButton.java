/*
 * Compound call-control button that inflates a layout holding a floating action button and a
 * title, then styles them from custom XML attributes. The background color defaults to white, the
 * icon to the pause drawable, and the title is read from the same attributes. Clicks and
 * background animations are passed on to the inner button. Its alpha is set back to BUTTON_ALPHA
 * after every background change and after an animation stops.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.widget.FloatActionButton;

public class CallControlButton extends LinearLayout {
	/**
	 * Alpha out of 255 given to the inner button; 204 is about 80% opacity.
	 */
	public static final int BUTTON_ALPHA = 204;

	private FloatActionButton mActionButton;
	private TextView mActionTitleView;
	/**
	 * Resting background color from the attributes; getPressedColor gives the contrasting color
	 * that hold uses.
	 */
	private int mColor;

	public int getColor() {
		return mColor;
	}

	public CallControlButton(@NonNull Context context, @NonNull AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as root adds the layout's children to it, so the findViewById
		// calls below work; init must come after them because it writes to those views.
		inflater.inflate(R.layout.call_control_button, this);
		mActionButton = findViewById(R.id._action_btn);
		mActionTitleView = findViewById(R.id._action_title);

		init(attrs);
	}

	private void init(@NonNull AttributeSet attrs) {
		Context context = getContext();

		final TypedArray styledAttributes = context
				.obtainStyledAttributes(attrs, R.styleable.CallControlButton);

		mColor = styledAttributes.getColor(R.styleable.CallControlButton_actionBackgroundColor,
				AndroidUtil.getColor(R.color.white_color));

		int actionDrawableResource;
		actionDrawableResource = styledAttributes
				.getResourceId(R.styleable.CallControlButton_actionDrawable, R.drawable.ic_pause_48dp);

		Drawable actionDrawable = AndroidUtil.getDrawable(actionDrawableResource);
		this.setActionDrawable(actionDrawable);

		this.setButtonBackground(mColor);

		// Action button title
		String actionTitleText = styledAttributes
				.getString(R.styleable.CallControlButton_actionTitle);
		this.setActionTitle(actionTitleText);

		// Every attribute is read before the TypedArray is returned to the system here.
		styledAttributes.recycle();
	}

	public void setActionDrawable(@NonNull Drawable drawable) {
		// The inner button is sized from the icon's intrinsic size, so each new drawable also
		// resizes the button.
		mActionButton.setLayoutDimensions(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mActionButton.setIconDrawable(drawable);
	}

	public void setButtonBackground(int color) {
		mActionButton.setButtonBackground(color);
		DrawableUtil.setButtonAlpha(mActionButton, BUTTON_ALPHA);
	}

	public void setActionTitle(String title) {
		mActionTitleView.setText(title);
	}

	@Override
	public void setOnClickListener(final OnClickListener listener) {
		// The listener goes only to the inner button, not to this layout or its title.
		mActionButton.setOnClickListener(listener);
	}

	public void playBackgroundAnimation()
	{
		mActionButton.playBackgroundAnimation();
	}

	public void playBackgroundAnimation(int color)
	{
		mActionButton.playBackgroundAnimation(color);
	}

	public void stopBackgroundAnimation()
	{
		mActionButton.stopBackgroundAnimation();
		// Alpha is set again so the button returns to BUTTON_ALPHA once the animation stops.
		DrawableUtil.setButtonAlpha(mActionButton, BUTTON_ALPHA);
	}

	public int getPressedColor()
	{
		return mActionButton.makePressedColor();
	}
}
