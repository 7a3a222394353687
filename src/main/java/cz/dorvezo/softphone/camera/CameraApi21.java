package cz.dorvezo.softphone.camera;

import android.annotation.TargetApi;

/**
 * The camera on API 21 and later. Those devices still serve the camera API that
 * {@link CameraApi17} drives, so it captures through that.
 */
@TargetApi(21)
public class CameraApi21 extends CameraApi17
{
	public CameraApi21(CameraPreview cameraView, boolean isCameraFront, FlashStateListener flashStateListener)
	{
		super(cameraView, isCameraFront, flashStateListener);
	}
}
