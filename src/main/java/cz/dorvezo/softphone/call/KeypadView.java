/*
 * Wraps the in-call keypad layout. The digit touch and click listeners are first stored in fields
 * and then attached to every image key under the keys container, found by walking nested groups
 * recursively. The dismiss button's listener is attached directly.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.widget.ActionButton;

/**
 * In-call keypad with digit keys and a dismiss button.
 */
public class KeypadView extends RelativeLayout {
    private ActionButton mDismissButton;
    public KeypadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.call_keypad, this);

        mDismissButton = findViewById(R.id.call_keypaddismiss);
    }

    /**
     * Both fields stay null until their setters run, so keys have no handlers before that.
     */
    private OnTouchListener mDigitsOnTouchListener;
    private OnClickListener mDigitsOnClickListener;

    /**
     * Depth-first walk where only AppCompatImageView children get the listener. Nested ViewGroups
     * are searched, and any other views are skipped.
     */
    public void setDigitsOnTouchListener(ViewGroup viewGroup) {
        for (int i = 0, s = viewGroup.getChildCount(); i < s; i++) {
            View v = viewGroup.getChildAt(i);
            if (v instanceof AppCompatImageView) {
                v.setOnTouchListener(mDigitsOnTouchListener);
            } else if (v instanceof ViewGroup) {
                setDigitsOnTouchListener((ViewGroup) v);
            }
        }
    }

    public void setDigitsOnClickListener(ViewGroup viewGroup) {
        for (int i = 0, s = viewGroup.getChildCount(); i < s; i++) {
            View v = viewGroup.getChildAt(i);
            if (v instanceof AppCompatImageView) {
                v.setOnClickListener(mDigitsOnClickListener);
            } else if (v instanceof ViewGroup) {
                setDigitsOnClickListener((ViewGroup) v);
            }
        }
    }

    /**
     * The field must be set before the walk, because the walk reads it. Calling again replaces the
     * listener on every key, and passing null clears it.
     */
    public void setOnDigitsTouchListener(OnTouchListener onTouchListener) {
        mDigitsOnTouchListener = onTouchListener;
        setDigitsOnTouchListener((ViewGroup) findViewById(R.id.incall_keys));
    }

    public void setOnDigitsClickListener(OnClickListener onClickListener) {
        mDigitsOnClickListener = onClickListener;
        setDigitsOnClickListener((ViewGroup) findViewById(R.id.incall_keys));
    }

    /**
     * Unlike the digit listeners, this one is not stored and goes straight onto the dismiss
     * button.
     */
    public void setOnDismissClickedListener(OnClickListener onDismissClickListener) {
        mDismissButton.setOnClickListener(onDismissClickListener);
    }

}
