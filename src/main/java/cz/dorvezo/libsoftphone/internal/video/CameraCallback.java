/*
 * Hands each camera preview frame's byte buffer, which may be null, straight to Instance.Video
 * from the UI thread without copying or inspecting it.
 */
package cz.dorvezo.libsoftphone.internal.video;

import android.hardware.Camera;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import cz.dorvezo.libsoftphone.Instance;

public class CameraCallback implements Camera.PreviewCallback {
	/**
	 * @brief Pass the data forward to Softphone.
	 */
	@Override
	@UiThread
	public void onPreviewFrame(@Nullable byte[] data, @NonNull Camera camera) {
		Instance.Video.onPreviewFrame(data);
	}
}
