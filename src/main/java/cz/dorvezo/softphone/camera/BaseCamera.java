/*
 * Shared base for the camera back ends: subclasses open the device, switch cameras, set flash and
 * capture, while this class tracks device rotation, derives the output orientation, plays capture
 * sounds and forwards capture events to one listener. The constructor registers the instance as
 * the preview's texture state listener and enables an orientation listener that keeps
 * mCurrentRotation current from sensor callbacks. Subclasses report results through
 * onCaptureComplete, onCaptureVideoStart and onCaptureError, and each of these does nothing while
 * no OnCaptureListener is set.
 */
package cz.dorvezo.softphone.camera;

import android.content.Context;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.view.OrientationEventListener;
import android.view.Surface;

import cz.dorvezo.ali.AndroidUtil;

import java.io.File;

public abstract class BaseCamera implements CameraPreview.OnTextureStateListener {

    public static final int ORIENTATION_0 = 0;
    public static final int ORIENTATION_90 = 90;
    public static final int ORIENTATION_180 = 180;
    public static final int ORIENTATION_270 = 270;
    public static final int ORIENTATION_360 = 360;

    protected boolean mFlashSupported;
    protected boolean mIsRecording;
    private File mMediaFile;
    protected FlashState mFlashState = FlashState.OFF;
    protected FlashStateListener mFlashStateListener;

    protected CameraPreview mCameraView;

    private OnCaptureListener mOnCaptureListener;
    /**
     * Made on the first sound and kept for the next ones.
     */
    private MediaActionSound mSound;
    /**
     * Starts at the value the listener gives the 315 to 45 degree sector, so before the first
     * sensor callback the device counts as being in that sector.
     */
    private int mCurrentRotation = Surface.ROTATION_90;

    OrientationEventListener mOrientationEventListener = new OrientationEventListener(AndroidUtil.getContext(), SensorManager.SENSOR_DELAY_NORMAL) {

        @Override
        public void onOrientationChanged(int orientation) {
            // Sensor degrees fall into four 90-degree sectors centred on 0, 90, 180 and 270, each
            // mapped one Surface step ahead: for example 100 lands in 45..135 and gives
            // ROTATION_180. OrientationEventListener reports -1 when the device lies flat, and -1
            // is below 45, so it also gives ROTATION_90.
            if (orientation >= 315 || orientation < 45) {
                mCurrentRotation = Surface.ROTATION_90;
            } else if (orientation >= 45 && orientation < 135) {
                mCurrentRotation = Surface.ROTATION_180;
            } else if (orientation >= 135 && orientation < 225) {
                mCurrentRotation = Surface.ROTATION_270;
            } else if (orientation >= 225 && orientation < 315) {
                mCurrentRotation = Surface.ROTATION_0;
            }
        }
    };

    public BaseCamera(CameraPreview cameraView, FlashStateListener flashStateListener) {
        mCameraView = cameraView;
        mFlashStateListener = flashStateListener;
        mCameraView.setOnTextureStateListener(this);
        // Rotation tracking starts as soon as an instance is constructed.
        mOrientationEventListener.enable();
    }

    protected abstract void setFlashState(FlashState state);

    protected abstract void switchCamera();

    protected abstract boolean isFacingFront();

    protected abstract void takePicture(File file);

    protected abstract void recordVideo(File file);

    protected abstract void reopenCamera();

    public abstract void closeCamera();

    protected abstract int getCameraOrientation();

    public FlashState getFlashState() {
        return mFlashState;
    }

    public void setOnCaptureListener(OnCaptureListener onCaptureListener) {
        mOnCaptureListener = onCaptureListener;
    }

    public void setFlashStateListener(FlashStateListener flashStateListener) {
        mFlashStateListener = flashStateListener;
    }

    public File getMediaFile() {
        return mMediaFile;
    }

    public void setMediaFile(File mediaFile) {
        mMediaFile = mediaFile;
    }

    public int getCurrentRotation() {
        return mCurrentRotation;
    }

    protected void playShutterSound() {
        playSound(MediaActionSound.SHUTTER_CLICK);
    }

    protected void playStartVideoRecordingSound() {
        playSound(MediaActionSound.START_VIDEO_RECORDING);
    }

    protected void playStopVideoRecordingSound() {
        playSound(MediaActionSound.STOP_VIDEO_RECORDING);
    }

    /**
     * Sound plays only in RINGER_MODE_NORMAL, so vibrate and silent modes stay quiet; the
     * MediaActionSound is created only once a sound actually plays.
     */
    private void playSound(int soundId) {
        AudioManager audioManager = AndroidUtil.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        if (ringerMode != AudioManager.RINGER_MODE_SILENT && ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            if (mSound == null) {
                mSound = new MediaActionSound();
            }
            mSound.play(soundId);
        }
    }

    /**
     * Cycles OFF to ON to AUTO and back to OFF; NOT_SUPPORTED falls to the default and yields OFF.
     */
    protected FlashState getNextFlashState() {
        switch (mFlashState) {
            case OFF:
                return FlashState.ON;
            case ON:
                return FlashState.AUTO;
            default:
                return FlashState.OFF;
        }
    }

    protected void onCaptureComplete(File outputMediaFile, boolean isVideo) {
        if (mOnCaptureListener != null) {
            mOnCaptureListener.onCaptureCompleted(outputMediaFile, isVideo);
        }
    }

    protected void onCaptureVideoStart() {
        if (mOnCaptureListener != null) {
            mOnCaptureListener.onCaptureVideoStart();
        }
    }

    protected void onCaptureError() {
        onCaptureError(true);
    }

    /**
     * The no-argument overload passes true, which CameraActivity treats as a request to finish the
     * screen.
     */
    protected void onCaptureError(boolean closeCamera) {
        if (mOnCaptureListener != null) {
            mOnCaptureListener.onCaptureError(closeCamera);
        }
    }

    /**
     * Combines the sensor orientation with the device rotation sector. Example with a back camera
     * whose orientation is 90: ROTATION_90 gives (90 + 0 + 360) % 360 = 90, ROTATION_180 gives (90
     * + 90) % 360 = 180, ROTATION_270 gives 270, and ROTATION_0 gives 90 - 90 = 0. Front cameras
     * use 270 instead of 90 for ROTATION_180, and +90 instead of -90 for ROTATION_0.
     */
    protected int getOrientation() {
        int cOrientation = getCameraOrientation();
        int dOrientation;
        switch (mCurrentRotation) {
            case Surface.ROTATION_90:
                dOrientation = ORIENTATION_0;
                return (cOrientation + dOrientation + ORIENTATION_360) % 360;
            case Surface.ROTATION_180:
                dOrientation = (isFacingFront() ? ORIENTATION_270 : ORIENTATION_90);
                return (cOrientation + dOrientation) % 360;
            case Surface.ROTATION_270:
                dOrientation = ORIENTATION_180;
                return (cOrientation + dOrientation) % 360;
            default:
                dOrientation = (isFacingFront() ? ORIENTATION_90 : -ORIENTATION_90);
                return (cOrientation + dOrientation) % 360;
        }
    }

    /**
     * Capture results for the screen; subclasses reach it only through the protected onCapture
     * helpers above.
     */
    public static interface OnCaptureListener {

        void onCaptureCompleted(File outputMediaFile, boolean isVideo);

        void onCaptureVideoStart();

        void onCaptureError(boolean closeCamera);
    }

    public static interface FlashStateListener {
        void onFlashStateChanged();
    }

    /**
     * CameraActivity saves the ordinal in its instance state, so reordering these constants
     * changes how saved state is read back.
     */
    public enum FlashState {
        NOT_SUPPORTED,
        AUTO,
        ON,
        OFF
    }
}
