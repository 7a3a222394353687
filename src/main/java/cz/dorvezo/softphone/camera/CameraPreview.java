/*
 * A TextureView that shows the camera preview and passes its SurfaceTexture lifecycle to a single
 * OnTextureStateListener, such as the matching methods of CameraApi17. Once setPreviewSize gives
 * it the camera's preview dimensions, onMeasure sets the view to the full screen width and a
 * height that keeps the preview's aspect ratio.
 */
package cz.dorvezo.softphone.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.TextureView;

import cz.dorvezo.ali.AndroidUtil;

public class CameraPreview extends TextureView implements TextureView.SurfaceTextureListener {
    public interface OnTextureStateListener {
        void onTextureAvailable(CameraPreview preview, int width, int height);

        void onTextureSizeChanged(CameraPreview preview, int width, int height);

        void onTextureDestroyed(CameraPreview preview);
    }

    /**
     * Static, so all instances share the values that the two-argument constructor last read from
     * the display metrics.
     */
    private static int mScreenWidth;
    private static int mScreenHeight;

    private PreviewSize mPreviewSize;
    private OnTextureStateListener mOnTextureStateListener;
    private boolean mMirror;

    public PreviewSize getPreviewSize() {
        return mPreviewSize;
    }

    public void setMirror(boolean isMirror) {
        mMirror = isMirror;
    }

    public void setOnTextureStateListener(OnTextureStateListener listener) {
        mOnTextureStateListener = listener;
    }

    /**
     * Only this constructor reads the screen metrics; the three-argument one leaves them as they
     * were.
     */
    public CameraPreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

        DisplayMetrics displayMetrics = AndroidUtil.getDisplayMetrics();
        mScreenWidth = displayMetrics.widthPixels;
        mScreenHeight = displayMetrics.heightPixels;
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSurfaceTextureListener(this);
    }

    public void setPreviewSize(int width, int height){
        mPreviewSize = new PreviewSize(width, height);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        // Before any preview size is known, the view takes exactly the size offered by its parent.
        if (mPreviewSize == null) {
            setMeasuredDimension(width, height);
        }
        else {
            // The longer preview side always goes to the height. Example: screen width 1080 with a
            // 1280x720 preview gives 1080*1280/720=1920, and a 720x1280 preview gives the same
            // 1920; integer division truncates any remainder.
            if (mPreviewSize.getWidth() > mPreviewSize.getHeight()) {
                int widthPerc = mScreenWidth;
                setMeasuredDimension(widthPerc, widthPerc * mPreviewSize.getWidth() / mPreviewSize.getHeight());
            }
            else {
                int widthPerc = mScreenWidth;
                setMeasuredDimension(widthPerc, widthPerc * mPreviewSize.getHeight() / mPreviewSize.getWidth());
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (mOnTextureStateListener != null) {
            mOnTextureStateListener.onTextureAvailable(this, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (mOnTextureStateListener != null) {
            mOnTextureStateListener.onTextureSizeChanged(this, width, height);
        }

        // Requests a new layout so the view is measured again from the stored preview size after
        // the texture changes size.
        requestLayout();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mOnTextureStateListener != null) {
            mOnTextureStateListener.onTextureDestroyed(this);
        }

        // Returning true lets the view release the SurfaceTexture, which nothing here reuses; the
        // listener has stopped the camera's use of it.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
