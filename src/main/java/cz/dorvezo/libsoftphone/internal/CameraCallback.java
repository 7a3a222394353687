/*
 * Passes each camera preview frame's bytes, which may be null, to Instance.Video.onPreviewFrame
 * unchanged, without using the camera argument.
 */
package cz.dorvezo.libsoftphone.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import cz.dorvezo.libsoftphone.Instance;

public class CameraCallback implements android.hardware.Camera.PreviewCallback {

	@UiThread
	@Override
	public void onPreviewFrame(@Nullable byte[] data, @NonNull android.hardware.Camera camera) {
		Instance.Video.onPreviewFrame(data);
	}

}
