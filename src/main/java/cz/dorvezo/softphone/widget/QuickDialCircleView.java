/*
 * Draws a circular avatar with an optional presence dot into an offscreen bitmap, which the
 * ImageView then shows as its image. setBitmap and onSizeChanged both go through setup, which
 * waits until the view is constructed and has a size, then rebuilds the shader, the offscreen
 * bitmap and its canvas as needed and computes the avatar circle and the status placement. onDraw
 * clears the offscreen bitmap, paints the avatar circle through a center-cropping BitmapShader
 * and, unless the status is NONE, cuts a transparent hole and draws the colored dot. When the
 * status is BUSY it adds a phone icon, and BUSY also switches to the larger size ratios.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntDef;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.ViewUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class QuickDialCircleView extends AppCompatImageView {
    /**
     * Size of the presence indicator circle
     */
    private static final float STATUS_RADIUS_RATIO = 0.2f;
    /**
     * Used instead of STATUS_RADIUS_RATIO when the status is BUSY, so the dot can fit the phone
     * icon.
     */
    private static final float STATUS_RADIUS_RATIO_INCALL = 0.3f;


    /**
     * Radius of the cutout circle
     * inside which the indicator circle is located
     */
    private static final float CUTOUT_RADIUS_RATIO = 0.3f;
    /**
     * Cutout ratio for BUSY, applied to the avatar radius just like CUTOUT_RADIUS_RATIO.
     */
    private static final float CUTOUT_RADIUS_RATIO_INCALL = 0.39900002f;


    /**
     * Distance of the indicator circle from the center
     * This multiplier refers to the radius of the avatar circle.
     * Presence indicator circle is moved diagonally from the center, so its position is at an angle (-45).
     * (It is clamped around the edge of the avatar)
     */
    private static final float STATUS_DISTANCE_MULTIPLIER = 1.05f;

    /**
     * BUSY distance multiplier, which pushes the larger dot a bit further out from the avatar's
     * center.
     */
    private static final float STATUS_DISTANCE_MULTIPLIER_INCALL = 1.1f;

    /**
     * The avatar circle's diameter is 90% of the view width, which leaves room for the status dot
     * near the edge.
     */
    private static final float ICON_CIRCLE_SIZE_MULTIPLIER = 0.9f;

    /**
     * The drawable is drawn inside of this space
     */
    private final RectF mDrawableRect = new RectF();

    private final Matrix mShaderMatrix = new Matrix();

    /**
     * Paint which is used to draw the avatar
     */
    private final Paint mBitmapPaint = new Paint();

    private final Paint mPaint = new Paint();

    /**
     * Paint which clips the circle from the background to create a hole
     */
    private final Paint mHolePaint = new Paint();

    /**
     * Paint to draw the presence status circle color
     */
    private final Paint mStatusPaint = new Paint();

    /**
     * Set when setup is called before the view is ready or sized. The constructor and later setup
     * calls clear it.
     */
    private boolean mSetupPending;

    private Bitmap mBitmap;
    /**
     * Offscreen ARGB bitmap that is installed as this ImageView's image. onDraw repaints it
     * through mCanvas before the ImageView draws it.
     */
    private Bitmap mBgBitmap;
    private BitmapShader mBitmapShader;
    private boolean mBitmapUpdated;
    private int mBitmapRadius;
    private int mCircleCenterY;
    private int mCircleCenterX;
    private int mStatus = Status.NONE;

    private int mStatusCenterX;
    private int mStatusCenterY;
    private int mStatusRadius;

    private int mCutoutRadius;
    /**
     * Static and shared by all instances: the white phone icon is rasterized once, at its
     * intrinsic size, on the first completed setup.
     */
    private static Bitmap sPhoneIcon;
    private boolean mReady;
    private Canvas mCanvas;
    /**
     * Static scratch rectangle reused on every BUSY draw, so it is not allocated per frame.
     */
    private static Rect sRect = new Rect();

    public QuickDialCircleView(Context context) {
        this(context, null);
    }

    public QuickDialCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuickDialCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The field initializer of mReady has not run while the superclass constructor executes,
        // so any setup attempted then only marks itself pending and is replayed here.
        mReady = true;

        if (mSetupPending) {
            setup();
        }

    }

    @Override protected void onDraw(Canvas canvas) {

        // mCanvas stays null until setup has seen a non-null bitmap and a non-zero size, so until
        // then only the ImageView's own drawing happens.
        if (mCanvas != null) {
            mBgBitmap.eraseColor(0); //Clear canvas
            mCanvas.drawCircle(mCircleCenterX, mCircleCenterY, mBitmapRadius, mBitmapPaint);
            if (mStatus != Status.NONE) {
                drawStatus();
            }
        }

        super.onDraw(canvas);
    }

    private void drawStatus() {
        //Clip hole for the indicator
        mCanvas.drawCircle(mStatusCenterX, mStatusCenterY, mCutoutRadius, mHolePaint);
        mStatusPaint.setColor(getStatusColor());
        mCanvas.drawCircle(mStatusCenterX, mStatusCenterY, mStatusRadius, mStatusPaint);

        if(mStatus == Status.BUSY){
            // The icon square's half side is a quarter of the avatar radius divided by √2. With a
            // radius of 45: (int)(45 / 1.414) = 31, then 31 / 4 = 7, which gives a 14-pixel icon
            // centered on the dot.
            int halfSide = (int) (mBitmapRadius / Math.sqrt(2)) / 4;
            sRect.set(mStatusCenterX - halfSide, mStatusCenterY - halfSide, mStatusCenterX + halfSide, mStatusCenterY + halfSide);
            mCanvas.drawBitmap(sPhoneIcon, null, sRect, null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setup();
    }

    public void setBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            mBitmap = bitmap;
            mBitmapUpdated = true;
            setup();
        }
    }

    private void setup() {


        // Without the view being ready or having a size there is nothing to lay out, so the work
        // is deferred until the constructor or onSizeChanged calls setup again.
        if (!mReady || getWidth() == 0 || getHeight() == 0) {
            mSetupPending = true;
            return;
        }

        // With no bitmap there is nothing to draw. The pending flag is cleared, and a later
        // setBitmap triggers setup again.
        if (mBitmap == null) {
            mSetupPending = false;
            return;
        }

        mCircleCenterX = getWidth() / 2;
        mCircleCenterY = getWidth() / 2;
        // Example for a width of 100: the center is (50, 50) and the radius is (int)(100 × 0.9 /
        // 2) = 45.
        mBitmapRadius = (int) ((getWidth() * ICON_CIRCLE_SIZE_MULTIPLIER) / 2.0f);

        // Shader and paints are rebuilt only after a new bitmap is set, the offscreen bitmap also
        // after a size change. A size change otherwise only recomputes the matrix and the
        // placement.
        if (mBitmapUpdated) {
            mBitmapShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            mBitmapPaint.setAntiAlias(true);
            mBitmapPaint.setShader(mBitmapShader);

            mHolePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            mHolePaint.setAntiAlias(true);
        }

        // The offscreen bitmap and its canvas are recreated only when missing or when the view
        // size no longer matches, and the new bitmap becomes the ImageView image.
        if (mBgBitmap== null || mCanvas == null || mBgBitmap.getWidth() != getWidth() || mBgBitmap.getHeight() != getHeight()) {
            mBgBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBgBitmap);
            setImageBitmap(mBgBitmap);
        }

        if (sPhoneIcon == null) {
            Drawable drawable = AndroidUtil.getDrawable(R.drawable.ic_phone_material_white);
            sPhoneIcon = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(sPhoneIcon);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        mDrawableRect.set(0, 0, getWidth(), getHeight());
        updateShaderMatrix();
        updateStatusPlacement();

        invalidate();

        // Both flags are reset only after a full pass, so an early return keeps mBitmapUpdated set
        // and the shader is built on the next completed setup.
        mSetupPending = false;
        mBitmapUpdated = false;
    }

    private float getBubbleDistanceMultipler(){
        return mStatus == Status.BUSY ? STATUS_DISTANCE_MULTIPLIER_INCALL :  STATUS_DISTANCE_MULTIPLIER;
    }

    private float getStatusRadiusRatio(){
        return mStatus == Status.BUSY ? STATUS_RADIUS_RATIO_INCALL :  STATUS_RADIUS_RATIO;
    }

    private float getCutoutRadiusRatio(){
        return mStatus == Status.BUSY ? CUTOUT_RADIUS_RATIO_INCALL :  CUTOUT_RADIUS_RATIO;
    }

    /**
     * Before the first completed setup the avatar radius is still 0, so the placement computed
     * here is zero, and setup recomputes it once the view is sized.
     */
    public void setStatus(@Status int status){
        mStatus= status;
        updateStatusPlacement();
        invalidate();
    }

    private void updateStatusPlacement() {
        float distance = getBubbleDistanceMultipler();
        float statusRadius = getStatusRadiusRatio();
        float holeSize = getCutoutRadiusRatio();
        // The dot sits at 45° up and to the right of the center (mirrored to the left for RTL), at
        // radius × multiplier from it. With a radius of 45 and no BUSY status: 45 × 1.05 / √2 ≈
        // 33, so the center is (83, 17), the dot radius is (int)(45 × 0.2) = 9 and the cutout
        // radius is (int)(45 × 0.3) = 13. With BUSY the values are 35, 13 and 17.
        mStatusCenterX = mCircleCenterX + (ViewUtil.API.isRtl() ? -1 : 1) * ((int) ((mBitmapRadius * distance) / Math.sqrt(2)));
        mStatusCenterY = mCircleCenterY - ((int) ((mBitmapRadius * distance) / Math.sqrt(2)));
        mStatusRadius = (int) (mBitmapRadius * statusRadius);
        mCutoutRadius = (int) (mBitmapRadius * holeSize);
    }

    private void updateShaderMatrix() {
        if (mBitmap == null) {
            return;
        }

        final float dx;
        final float dy;

        float scale;
        mShaderMatrix.set(null);
        // Center-crop: the bitmap is scaled by the axis that fills the rect and centered along the
        // other axis. A 200×100 bitmap in a 100×100 rect gets scale 1 and dx = −50. The (int)(dx +
        // 0.5) rounding truncates toward zero, so the translation becomes −49.
        if (mBitmap.getWidth() * mDrawableRect.height() > mDrawableRect.width() * mBitmap.getHeight()) {
            //image is wider than the rect
            scale = mDrawableRect.height() / (float) mBitmap.getHeight();
            dx = (mDrawableRect.width() - mBitmap.getWidth() * scale) * 0.5f;
            dy = 0;
        } else {
            scale = mDrawableRect.width() / (float) mBitmap.getWidth();
            dx = 0;
            dy = (mDrawableRect.height() - mBitmap.getHeight() * scale) * 0.5f;
        }
        mShaderMatrix.setScale(scale, scale);
        mShaderMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));

        mBitmapShader.setLocalMatrix(mShaderMatrix);
    }

    @IntDef({
                    Status.NONE, Status.AVAILABLE, Status.BUSY, Status.ERROR
            })
    @Retention(RetentionPolicy.SOURCE)
    public @interface Status {
        int NONE = 0;
        int AVAILABLE = 1;
        int BUSY = 2;
        int ERROR = 3;
    }

    /**
     * Colors come from named theme entries. NONE and any unlisted value give transparent.
     */
    private int getStatusColor() {
        switch (mStatus) {
            case Status.AVAILABLE:
                return Theme.getColorInt("@busy_lamp_available");
            case Status.BUSY:
                return Theme.getColorInt("@busy_lamp_busy");
            case Status.ERROR:
                return Theme.getColorInt("@busy_lamp_error");
            default:
            case Status.NONE:
                return Color.TRANSPARENT;
        }
    }

}
