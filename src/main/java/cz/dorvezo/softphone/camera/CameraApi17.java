/*
 * Drives a device camera through the legacy android.hardware.Camera API for still photos and
 * video, and shows its preview on a CameraPreview texture. The constructor opens the camera chosen
 * by facing. configureCamera runs once the preview texture exists: it picks a preview size, sets
 * the parameters and the orientation, and starts the preview. takePicture hands the JPEG to
 * mPictureCallback, which releases the camera afterwards, and recordVideo toggles a MediaRecorder
 * that borrows the camera through unlock and gives it back through lock. switchCamera and
 * reopenCamera both run open and then configureCamera with the view's current size.
 */
package cz.dorvezo.softphone.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.Surface;

import cz.dorvezo.ali.AndroidUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraApi17 extends BaseCamera {
    private MediaRecorder mMediaRecorder;
    private Camera mCamera;
    /**
     * Compared against the CameraInfo facing constants and also passed as the index to Camera.open
     * and Camera.getCameraInfo.
     */
    private int mCurrentCameraId;

    public CameraApi17(CameraPreview cameraView, boolean isCameraFront, FlashStateListener flashStateListener) {
        super(cameraView, flashStateListener);

        mCurrentCameraId = isCameraFront ? CameraInfo.CAMERA_FACING_FRONT : CameraInfo.CAMERA_FACING_BACK;

        // mCamera may be null after this if the camera was busy; configureCamera reports that
        // later.
        open();
    }

    public void open() {
        mCamera = getCameraInstance(mCurrentCameraId);

        if (mCamera != null) {
            // A null list of flash modes means the camera has no flash. Otherwise NOT_SUPPORTED,
            // for example kept from the other camera before switchCamera, is reset to OFF, and any
            // other state is applied again to the newly opened camera.
            if (mCamera.getParameters().getSupportedFlashModes() == null) {
                mFlashState = FlashState.NOT_SUPPORTED;
            }
            else {
                setFlashState(mFlashState == FlashState.NOT_SUPPORTED ? FlashState.OFF : mFlashState);
            }
        }

        // Posted through AndroidUtil.handler even when opening failed, so the listener hears about
        // the current mFlashState in every case.
        AndroidUtil.handler.post(mFlashStateListener::onFlashStateChanged);
    }

    /**
     * Returns null instead of throwing when Camera.open fails, so every caller must check for
     * null.
     */
    public Camera getCameraInstance(int cameraId) {
        Camera c = null;

        try {
            c = Camera.open(cameraId);
        }
        catch (Exception e) {
            // Camera is not available (in use or does not exist)
        }

        return c;
    }

    /**
     * ON and AUTO map to their modes; any other state, including NOT_SUPPORTED, gives
     * FLASH_MODE_OFF.
     */
    private String getFlashValue() {
        switch (mFlashState) {
            case ON: return Parameters.FLASH_MODE_ON;
            case AUTO: return Parameters.FLASH_MODE_AUTO;
            default: return Parameters.FLASH_MODE_OFF;
        }
    }

    /**
     * Inverse of getFlashValue; any other string, including null, maps to OFF.
     */
    private FlashState getFlashState(String flashState) {
        if (Parameters.FLASH_MODE_ON.equals(flashState)) {
            return FlashState.ON;
        }
        else if (Parameters.FLASH_MODE_AUTO.equals(flashState)) {
            return FlashState.AUTO;
        }

        return FlashState.OFF;
    }

    @Override
    protected void takePicture(File file) {
        setMediaFile(file);

        // The rotation is set just before capture, so the JPEG follows getOrientation at the
        // moment of the shot.
        Parameters parameters = mCamera.getParameters();
        parameters.setRotation(getOrientation());
        mCamera.setParameters(parameters);

        // The shutter callback plays the sound, no raw-data callback is requested, and the JPEG
        // bytes arrive in mPictureCallback.
        mCamera.takePicture(this::playShutterSound, null, mPictureCallback);
    }

    @Override
    protected void setFlashState(FlashState flashState) {
        mFlashState = flashState;

        // Reads, changes and writes back the whole parameter set so other settings are kept;
        // mCamera must be non-null here.
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setFlashMode(getFlashValue());
        mCamera.setParameters(parameters);
    }

    @Override
    public void closeCamera() {
        releaseCamera();
    }

    @Override
    protected void switchCamera() {
        mCurrentCameraId = mCurrentCameraId == CameraInfo.CAMERA_FACING_BACK
            ? CameraInfo.CAMERA_FACING_FRONT
            : CameraInfo.CAMERA_FACING_BACK;

        // The old camera is released before open because Camera.open fails while a camera is still
        // in use.
        releaseCamera();
        open();

        // The texture already exists, so configureCamera is called directly rather than waiting
        // for onTextureAvailable.
        configureCamera(mCameraView.getWidth(), mCameraView.getHeight());
    }

    private int getDisplayOrientation() {
        int displayOrientation = 0;
        switch (AndroidUtil.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                displayOrientation = 90;
                break;
            case Surface.ROTATION_180:
                displayOrientation = 180;
                break;
            case Surface.ROTATION_270:
                displayOrientation = 270;
                break;
        }

        Camera.CameraInfo cameraInfo = getCameraInfo();

        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera is mirrored, so the rotation is added and then negated. Example:
            // sensor 270 at ROTATION_90 gives (270+90)%360=0, then (360-0)%360=0. For a back
            // camera at sensor 90 and ROTATION_0, the else branch gives (90-0+360)%360=90.
            displayOrientation = (cameraInfo.orientation + displayOrientation) % 360;
            displayOrientation = (360 - displayOrientation) % 360;
        }
        else {
            displayOrientation = (cameraInfo.orientation - displayOrientation + 360) % 360;
        }

        return displayOrientation;
    }

    private void configureCamera(int width, int height) {
        // With no texture there is nothing to draw into; onTextureAvailable calls this again once
        // one exists.
        if (mCameraView.getSurfaceTexture() == null) {
            return;
        }
        // A camera that is busy or absent did not open; that is reported, which closes the screen.
        if (mCamera == null) {
            onCaptureError();
            return;
        }

        try {
            mCamera.stopPreview();
        }
        catch (Exception e) {
            // Ignore: tried to stop a non-existent preview
        }

        Parameters parameters = mCamera.getParameters();
        // The camera's current preview size sets the aspect ratio that the chosen size must keep.
        Size previewSize = choosePreviewSize(
                parameters.getSupportedPreviewSizes(),
                width,
                height,
                parameters.getPreviewSize()
        );

        // The picture size equals the preview size, so the photo matches what was shown, where the
        // camera takes pictures of that size.
        if (parameters.getSupportedPictureSizes().contains(previewSize)) {
            parameters.setPictureSize(previewSize.width, previewSize.height);
        }
        parameters.setSceneMode(Parameters.SCENE_MODE_AUTO);
        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        parameters.setExposureCompensation(0);
        parameters.setPictureFormat(ImageFormat.JPEG);
        parameters.setJpegQuality(90);

        // Flash and continuous focus are set only for the back camera, focus where it has it.
        if (mCurrentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            // The flash mode comes from mFlashState, so a flash chosen before a switch back to the
            // back camera is restored.
            parameters.setFlashMode(getFlashValue());
            if (parameters.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
        }

        // Gives the view the chosen size so that its onMeasure keeps the preview's aspect ratio.
        mCameraView.setPreviewSize(previewSize.width, previewSize.height);
        mCamera.setParameters(parameters);
        mCamera.setDisplayOrientation(getDisplayOrientation());

        try {
            mCamera.setPreviewTexture(mCameraView.getSurfaceTexture());
            mCamera.startPreview();

            // Face detection is started only after startPreview, and only where the hardware
            // reports that it can detect faces.
            if (parameters.getMaxNumDetectedFaces() > 0) {
                mCamera.startFaceDetection();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            onCaptureError();
        }
    }

    /**
     * Keeps the supported sizes that fit inside the view and have exactly the reference aspect
     * ratio, then takes the largest by area. Example: view 1080x1920 with a 720x480 reference
     * (ratio 1.5) and the sizes 1440x960, 720x480 and 480x320: 1440 is too wide, the other two
     * match, and 720x480 wins. The ratio test is exact floating-point equality; if nothing
     * matches, the first supported size is used.
     */
    private Size choosePreviewSize(List<Size> sizes, int width, int height, Size aspectRatio) {
        List<Size> suitableSizes = new ArrayList<>();
        double previewRatio = (double)aspectRatio.width / aspectRatio.height;

        for (Size size : sizes) {
            if (size.width <= width && size.height <= height) {
                if (size.width == (double)size.height * previewRatio) {
                    suitableSizes.add(size);
                }
            }
        }

        if (!suitableSizes.isEmpty()) {
            return Collections.max(suitableSizes, new CompareSizesByArea());
        }

        return sizes.get(0);
    }

    /**
     * Builds a new CameraInfo for the current id on every call.
     */
    private CameraInfo getCameraInfo() {
        CameraInfo cameraInfo = new CameraInfo();
        Camera.getCameraInfo(mCurrentCameraId, cameraInfo);
        return cameraInfo;
    }

    @Override
    protected int getCameraOrientation() {
        return getCameraInfo().orientation;
    }

    @Override
    protected boolean isFacingFront() {
        return mCurrentCameraId == CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    protected void reopenCamera() {
        open();
        configureCamera(mCameraView.getWidth(), mCameraView.getHeight());
    }

    @Override
    protected void recordVideo(File file) {
        // A call while recording, or with a null file, stops and saves the recording; any other
        // call starts one. onCaptureComplete gets true to mark a video.
        if (mIsRecording || file == null) {
            mMediaRecorder.stop();
            playStopVideoRecordingSound();
            releaseMediaRecorder();
            onCaptureComplete(getMediaFile(), true);
            mCamera.lock();
            mIsRecording = false;
        }
        else {
            setMediaFile(file);
            // A failed prepare has already released the recorder, so this second release does
            // nothing because mMediaRecorder is null by then.
            if (prepareVideoRecorder()) {
                playStartVideoRecordingSound();
                onCaptureVideoStart();
                mMediaRecorder.start();
                mIsRecording = true;
            }
            else {
                releaseMediaRecorder();
            }
        }
    }

    /**
     * MediaRecorder needs this order: unlock the camera, setCamera, the sources, the profile, the
     * output file and orientation hint, then prepare. Video is fixed at the QVGA camcorder
     * profile.
     */
    private boolean prepareVideoRecorder(){
        mMediaRecorder = new MediaRecorder();

        mCamera.unlock();
        mMediaRecorder.setCamera(mCamera);
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_QVGA));
        mMediaRecorder.setOutputFile(getMediaFile().getAbsolutePath());
        mMediaRecorder.setOrientationHint(getOrientation());

        try {
            mMediaRecorder.prepare();
        }
        catch (IllegalStateException e) {
            releaseMediaRecorder();
            return false;
        }
        catch (IOException e) {
            releaseMediaRecorder();
            return false;
        }

        return true;
    }

    /**
     * Does nothing once mMediaRecorder is null; otherwise it resets and releases the recorder and
     * takes the camera back with lock.
     */
    private void releaseMediaRecorder(){
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            mCamera.lock();
        }
    }

    private void releaseCamera(){
        if (mCamera != null){
            mCamera.stopPreview();
            mCamera.release();
            // Nulling mCamera makes later calls skip the release and lets open assign a new
            // camera.
            mCamera = null;
        }
    }

    @Override
    public void onTextureAvailable(CameraPreview preview, int width, int height) {
        configureCamera(width, height);
    }

    /**
     * Left empty; CameraPreview itself requests a new layout after a size change.
     */
    @Override
    public void onTextureSizeChanged(CameraPreview preview, int width, int height) {

    }

    @Override
    public void onTextureDestroyed(CameraPreview preview) {
        // Stops the camera before CameraPreview returns true and the texture is released.
        releaseCamera();
    }

    class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // Areas are multiplied as long so large sizes cannot overflow int, and signum turns
            // the difference into -1, 0 or 1.
            return Long.signum((long) lhs.width * lhs.height - (long) rhs.width * rhs.height);
        }

    }

    /**
     * After writing the JPEG, the camera is released, so another shot needs reopenCamera. If the
     * write fails, the error is reported, which closes the screen and with it the camera.
     */
    private PictureCallback mPictureCallback = (data, camera) -> {
        try (FileOutputStream outStream = new FileOutputStream(getMediaFile())) {
            outStream.write(data);
            // Completion is reported before the camera is released; false marks a photo.
            onCaptureComplete(getMediaFile(), false);
            releaseCamera();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            onCaptureError();
        }
        catch (IOException e) {
            e.printStackTrace();
            onCaptureError();
        }
    };
}
