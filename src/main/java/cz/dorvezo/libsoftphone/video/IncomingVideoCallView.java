package cz.dorvezo.libsoftphone.video;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import cz.dorvezo.libsoftphone.event.CallEvent;

/**
 * Shows the remote party's video of a call, as the engine's video renderer draws it.
 */
public class IncomingVideoCallView extends View
{
	public IncomingVideoCallView(Context context)
	{
		super(context);
	}

	public IncomingVideoCallView(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * @param call the call whose video to show, null for none; the renderer draws it, which the
	 *             engine stand-in's doesn't
	 */
	public void setCall(@Nullable CallEvent call)
	{
		invalidate();
	}
}
