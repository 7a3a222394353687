/*
 * Shows the hang-up, mute and camera buttons of the full-screen call view. It inflates and styles
 * the buttons, then routes each click to one OnClickListener set by the owner. The camera button
 * starts visible only on devices with more than one camera. Owners can later change button
 * visibility and icons through the setters.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.widget.FloatActionButton;

/**
 * Bottom call controls (hang up, mute, camera) for the full screen call view.
 */
public class FullScreenBottomControls extends RelativeLayout {
    private FloatActionButton mHangupButton;
    private FloatActionButton mMuteButton;
    private FloatActionButton mCameraButton;

    /**
     * While true, setCameraDrawable ignores new icons.
     */
    private boolean mCameraButtonDisabled;

    public interface OnClickListener {
        void onHangupClicked();
        void onCameraClicked();
        void onMuteClicked();
    }

    private OnClickListener mOnClickListener;

    /**
     * With no listener set, or a null one, button clicks do nothing.
     */
    public void setOnClickListener(OnClickListener onClickListener) {
        this.mOnClickListener = onClickListener;
    }

    public FullScreenBottomControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.full_screen_controls, this);

        mHangupButton = findViewById(R.id.hangup_btn);
        mMuteButton = findViewById(R.id.mute_btn);
        mCameraButton = findViewById(R.id.camera_btn);

        DrawableUtil.decorateButton(mHangupButton, AndroidUtil.getDrawable(R.drawable.ic_call_end_48dp), AndroidUtil.getColor(R.color.end_call_btn_bg_color), true);
        DrawableUtil.decorateButton(mMuteButton, AndroidUtil.getDrawable(R.drawable.ic_mic_off_24dp), AndroidUtil.getColor(R.color.call_control_item_bg), false);
        // Mute and camera get alpha 0x99, while the hang-up button keeps its default, so it stands
        // out.
        DrawableUtil.setButtonAlpha(mMuteButton, 0x99);
        DrawableUtil.decorateButton(mCameraButton, AndroidUtil.getDrawable(R.drawable.ic_camera_front_24dp), AndroidUtil.getColor(R.color.call_control_item_bg), false);
        DrawableUtil.setButtonAlpha(mCameraButton, 0x99);

        // The listener fields are set by field initializers, which run before this constructor
        // body, so they are not null here.
        mHangupButton.setOnClickListener(mHangupClickListener);
        mMuteButton.setOnClickListener(mMuteClickListener);
        mCameraButton.setOnClickListener(mCameraClickListener);

        // The button is for switching cameras, so a device with front and back cameras (count 2)
        // shows it, while one with a single camera hides it.
        setCameraVisible(Camera.getNumberOfCameras() > 1);
    }

    public void setCameraVisible(boolean visible) {
        mCameraButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setMuteVisible(boolean visible) {
        mMuteButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Icon updates are dropped while the camera button is disabled. The mute icon has no such
     * guard.
     */
    public void setCameraDrawable(Drawable drawable) {
        if (!mCameraButtonDisabled)
            mCameraButton.setIconDrawable(drawable);
    }

    public void setMuteDrawable(Drawable drawable) {
        mMuteButton.setIconDrawable(drawable);
    }

    /**
     * Each click asks the current listener at click time, so replacing the listener later takes
     * effect without rewiring the buttons.
     */
    View.OnClickListener mHangupClickListener = view -> {
        if (mOnClickListener != null) mOnClickListener.onHangupClicked();
    };

    View.OnClickListener mMuteClickListener = view -> {
        if (mOnClickListener != null) mOnClickListener.onMuteClicked();
    };

    View.OnClickListener mCameraClickListener = view -> {
        if (mOnClickListener != null) mOnClickListener.onCameraClicked();
    };
}
