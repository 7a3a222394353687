/*
 * Each start command releases any camera still held, asks the engine which side to capture, and
 * opens the first device facing that way. The preview runs on an off-screen texture, and every
 * frame goes to a CameraCallback. The one held camera is released when opening fails, on the next
 * start, and on destroy.
 */
package cz.dorvezo.softphone.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.io.IOException;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.internal.video.CameraCallback;

/**
 * Keeps the app running while a video call goes on, and captures the camera that the engine
 * uses for it; each start opens that camera again. Stopped when the call ends.
 */
public class VideoService extends Service
{
	private static final Log LOG = new Log(VideoService.class);

	@Nullable private Camera mCamera;

	@Nullable
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		releaseCamera();
		CameraInfo.Position position = Instance.Video.getCamera();
		// Any position other than Back maps to the front camera.
		int facing = position == CameraInfo.Position.Back ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
		Camera.CameraInfo info = new Camera.CameraInfo();
		// A null position skips the loop, so no camera is opened; when no device faces the wanted
		// way, none is opened either.
		for (int id = 0; position != null && id < Camera.getNumberOfCameras(); id++)
		{
			Camera.getCameraInfo(id, info);
			if (info.facing == facing)
			{
				openCamera(id);
				break;
			}
		}
		return START_NOT_STICKY;
	}

	private void openCamera(int id)
	{
		try
		{
			mCamera = Camera.open(id);
			// The camera only previews into a target surface, and this texture serves without a
			// view on screen.
			mCamera.setPreviewTexture(new SurfaceTexture(0));
			mCamera.setPreviewCallback(new CameraCallback());
			mCamera.startPreview();
		}
		catch (IOException | RuntimeException e)
		{
			LOG.error("Can't capture camera %d: %s", id, e);
			// Releases a partly opened camera so the field never holds one that failed.
			releaseCamera();
		}
	}

	private void releaseCamera()
	{
		if (mCamera != null)
		{
			// The callback is cleared before the release, so no frame reaches it afterwards.
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onDestroy()
	{
		releaseCamera();
		super.onDestroy();
	}
}
