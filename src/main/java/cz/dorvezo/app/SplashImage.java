package cz.dorvezo.app;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import cz.dorvezo.ali.AndroidUtil;

public class SplashImage extends AppCompatImageView
{
	/**
	 * Thrown from a message on the main thread, this unwinds the nested Looper.loop() in show().
	 * If no show() is active, nothing catches it.
	 */
	private static Runnable sTerminator = () -> {
		throw new Terminator();
	};

	/* Set until termination of the looper has been scheduled */
	private boolean mTerminate = true;

	/**
	 * Exception used to break out of the looper.
	 */
	protected static class Terminator extends RuntimeException
	{

	}
	
	/**
	 * Construct the SplashImage.
	 * @param context Context
	 */
	public SplashImage(Context context)
	{
		super(context);
	}

	/**
	 * Construct the SplashImage.
	 * @param context Context
	 * @param attrs Attributes
	 */
	public SplashImage(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Construct the SplashImage.
	 * @param context Context
	 * @param attrs Attributes
	 * @param defStyle Default style
	 */
	public SplashImage(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Show splash image. This method is blocking, it runs the main thread's looper
	 * until the image has been drawn.
	 */
	@MainThread
	public void show()
	{
		try {
			// Nested loop: messages, including the draw of this view, keep being processed until
			// sTerminator throws.
			Looper.loop();
		}
		catch (SplashImage.Terminator e) {
			// this exception is expected
		}
	}

	@Override
	@MainThread
	protected void onDraw(@NonNull final Canvas canvas)
	{
		super.onDraw(canvas);

		// Only the first draw schedules the terminator; later draws return here.
		if(!mTerminate)
			return;

		mTerminate = false;
		/*
		 * View may be drawn several times, however, we must initiate termination
		 * of the looping state only once.
		 * 
		 * We post a runnable that raises an exception in the looper, delayed
		 * by 100ms.
		 */
		AndroidUtil.handler.postDelayed(sTerminator, 100);
	}
}
