/*
 * A first click stores the view and schedules mSingleTap after the system double-tap timeout. A
 * second click on the same view before then cancels it and reports a double tap, and a long press
 * cancels any pending tap. Everything runs through AndroidUtil.handler and the one mPending field,
 * so a detector tracks only a single pending tap.
 */
package cz.dorvezo.util;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewConfiguration;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

/**
 * Tells a view's single taps, double taps and long presses apart. A single tap is reported once
 * the double-tap timeout has passed without a second tap.
 */
public class GestureDetector
{
	private static final Log LOG = new Log(GestureDetector.class);

	public interface GestureListener
	{
		void onClick(View v);

		void onDoubleClick(View v);

		boolean onLongClick(View v);
	}

	/**
	 * Used only to label log lines.
	 */
	@NonNull private final String mName;
	@NonNull private final GestureListener mListener;
	private View mPending;
	/**
	 * Kept in a single field so removeCallbacks can find the exact Runnable that was posted.
	 */
	@NonNull private final Runnable mSingleTap = this::onSingleTap;

	public GestureDetector(@NonNull String name, @NonNull GestureListener listener)
	{
		mName = name;
		mListener = listener;
	}

	private void onSingleTap()
	{
		View view = mPending;
		// Cleared before notifying, so a click made inside onClick starts a new gesture.
		mPending = null;
		if (view != null)
			mListener.onClick(view);
	}

	public void setToView(@NonNull View view)
	{
		view.setOnClickListener(v -> {
			// A click on the same view while its tap is still pending counts as a double tap.
			if (mPending == v)
			{
				AndroidUtil.handler.removeCallbacks(mSingleTap);
				mPending = null;
				LOG.debug("%s: double tap", mName);
				mListener.onDoubleClick(v);
			}
			else
			{
				mPending = v;
				AndroidUtil.handler.postDelayed(mSingleTap, ViewConfiguration.getDoubleTapTimeout());
			}
		});
		view.setOnLongClickListener(v -> {
			// A long press drops any pending tap, so it is not also reported as a click.
			AndroidUtil.handler.removeCallbacks(mSingleTap);
			mPending = null;
			return mListener.onLongClick(v);
		});
	}
}
