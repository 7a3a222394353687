package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A picture that a finger moves under a {@link CropImageMask}; its drawing cache is what the mask
 * crops.
 */
public class CropableImageView extends AppCompatImageView
{
	private final Matrix mMatrix = new Matrix();
	private float mLastX;
	private float mLastY;

	public CropableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		setDrawingCacheEnabled(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE)
		{
			mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
			setImageMatrix(mMatrix);
			destroyDrawingCache();
		}
		mLastX = event.getX();
		mLastY = event.getY();
		return true;
	}
}
