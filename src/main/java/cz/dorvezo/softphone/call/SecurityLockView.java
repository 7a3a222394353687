/*
 * Lays out an icon and a text side by side, both built in code. Callers set the picture and the
 * text separately.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A stream's lock icon with the name of its key exchange.
 */
public class SecurityLockView extends LinearLayout
{
	private final ImageView mImage;
	private final TextView mText;

	public SecurityLockView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Vertical centring keeps the icon and the text level when their heights differ.
		setGravity(Gravity.CENTER_VERTICAL);
		mImage = new ImageView(context);
		mText = new TextView(context);
		addView(mImage);
		addView(mText);
	}

	public void setSecurityText(String text)
	{
		mText.setText(text);
	}

	public void setSecureImage(@DrawableRes int drawable)
	{
		mImage.setImageResource(drawable);
	}
}
