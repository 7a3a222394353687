package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Class handling drawing of clickable area around to be cropped image
 */
public class CropImageMask extends View
{
	private Bitmap mTmpBitmap;
	private Canvas mTmpCanvas;
	private Paint mPaint;
	private Paint mTransparentPaint;
	private Paint mStrokePaint;
	private static final float STROKE_WIDTH = 5f;
	private CropableImageView mImageView;

	public CropImageMask(Context context)
	{
		super(context);
		init(context);
	}


	public CropImageMask(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init(context);
	}


	public CropImageMask(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}


	private void init(Context context)
	{
		mPaint = new Paint();
		// This color is black at about half opacity, dimming everything outside the circle.
		mPaint.setColor(0x7F000000);
		mTransparentPaint = new Paint();
		mTransparentPaint.setColor(AndroidUtil.getColor(android.R.color.transparent));
		// CLEAR punches a fully transparent hole in the dim layer; the paint's color has no
		// effect.
		mTransparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		mStrokePaint = new Paint();
		mStrokePaint.setStrokeWidth(STROKE_WIDTH);
		mStrokePaint.setColor(Color.WHITE);
		mStrokePaint.setAlpha(0x7F);
		mStrokePaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// The off-screen bitmap is created on the first draw, and again when the view's size has
		// changed since, using the size the view has at that point.
		if (mTmpBitmap == null || mTmpBitmap.getWidth() != getWidth() || mTmpBitmap.getHeight() != getHeight()) {
			mTmpBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			mTmpCanvas = new Canvas(mTmpBitmap);
		}

		// The dim layer of the last draw is cleared, or each draw would darken it further.
		mTmpBitmap.eraseColor(Color.TRANSPARENT);
		mTmpCanvas.drawRect(0, 0, mTmpCanvas.getWidth(), mTmpCanvas.getHeight(), mPaint);
		// The hole is centered with a radius of a quarter of the width; for example, an 800 px
		// wide view gives radius 200.
		mTmpCanvas.drawCircle(
				mTmpCanvas.getWidth() / 2, mTmpCanvas.getHeight() / 2,
				mTmpCanvas.getWidth() / 4, mTransparentPaint
		);
		// A stroke is centered on its path, so adding half its width keeps the ring just outside
		// the hole.
		mTmpCanvas.drawCircle(
				mTmpCanvas.getWidth() / 2, mTmpCanvas.getHeight() / 2,
				mTmpCanvas.getWidth() / 4 + STROKE_WIDTH / 2, mStrokePaint
		);

		// The layer holds its own alpha, so it is drawn as it is.
		canvas.drawBitmap(mTmpBitmap, 0, 0, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches are passed to the image view, so setImageView must be called before any touch
		// arrives.
		return mImageView.onTouchEvent(event);
	}

	/**
	 * Get image selected by this mask
	 */
	public Bitmap getSelectedImage()
	{
		Bitmap imagebmp = mImageView.getDrawingCache();
		// This crops the square inside the circle, sized from the drawing cache. For 800x1200 it
		// gives x = 200, y = 600 - 200 = 400 and side 400.
		return Bitmap.createBitmap(
				imagebmp, imagebmp.getWidth() / 4,
				imagebmp.getHeight() / 2 - imagebmp.getWidth() / 4,
				imagebmp.getWidth() / 2, imagebmp.getWidth() / 2
		);
	}

	public void setImageView(CropableImageView imageView)
	{
		mImageView = imageView;
	}
}
