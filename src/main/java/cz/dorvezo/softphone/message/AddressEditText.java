/*
 * Edit field that reports, to an optional listener, every key event a soft keyboard sends through
 * its input connection, then lets the event through unchanged.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

/**
 * The address input: it also reports the keys of a soft keyboard, which a key listener misses.
 */
public class AddressEditText extends AppCompatEditText
{
	public interface OnSoftKeyListener
	{
		void onSoftKey(KeyEvent event);
	}

	@Nullable private OnSoftKeyListener mOnSoftKeyListener;

	public AddressEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setOnSoftKeyListener(@Nullable OnSoftKeyListener listener)
	{
		mOnSoftKeyListener = listener;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
		// The wrapper is mutable and wraps the editor's own connection, so all other input calls
		// behave as before.
		return new InputConnectionWrapper(super.onCreateInputConnection(outAttrs), true)
		{
			@Override
			public boolean sendKeyEvent(KeyEvent event)
			{
				// The listener only observes; the event goes on to the editor whether or not a
				// listener is set.
				if (mOnSoftKeyListener != null)
					mOnSoftKeyListener.onSoftKey(event);
				return super.sendKeyEvent(event);
			}
		};
	}
}
