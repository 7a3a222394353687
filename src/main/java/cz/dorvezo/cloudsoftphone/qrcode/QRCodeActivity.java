/*
 * Shows a camera preview on a SurfaceView and tries to decode each preview frame as a QR code. The
 * camera is opened on resume and released on pause, while the surface arrives through the holder
 * callbacks; whichever of the two comes second starts the preview, since each needs the other. The
 * first decoded code is broadcast locally in a one-element list when it is an http or https
 * address, otherwise the list is empty. The screen then finishes.
 */
package cz.dorvezo.cloudsoftphone.qrcode;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.ArrayList;

import cz.dorvezo.ali.Log;

/**
 * Scans QR codes with the camera: the first code found in a preview frame is broadcast in
 * {@link #SCANNED_QR_CODE}, as a bundle under the same key whose "qrcodes" list holds it, and the
 * screen closes.
 */
public class QRCodeActivity extends cz.dorvezo.app.Activity implements Camera.PreviewCallback, SurfaceHolder.Callback
{
	public static final String SCANNED_QR_CODE = "cz.dorvezo.cloudsoftphone.SCANNED_QR_CODE";
	private static final Log LOG = new Log(QRCodeActivity.class);

	private final QRCodeReader mReader = new QRCodeReader();
	private Camera mCamera;
	/**
	 * Kept while the surface exists so onResume can start the preview on it again.
	 */
	private SurfaceHolder mHolder;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SurfaceView preview = new SurfaceView(this);
		setContentView(preview);
		preview.getHolder().addCallback(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mCamera = Camera.open();
		mCamera.setPreviewCallback(this);
		if (mHolder != null)
			surfaceCreated(mHolder);
	}

	@Override
	protected void onPause()
	{
		// Cleared before release so that no more frames reach onPreviewFrame.
		mCamera.setPreviewCallback(null);
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
		super.onPause();
	}

	@Override
	public void surfaceCreated(@NonNull SurfaceHolder holder)
	{
		mHolder = holder;
		try
		{
			if (mCamera != null)
			{
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
			}
		}
		catch (IOException e)
		{
			LOG.error("No camera preview: %s", e);
		}
	}

	@Override
	public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(@NonNull SurfaceHolder holder)
	{
		mHolder = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		Camera.Size size = camera.getParameters().getPreviewSize();
		try
		{
			// The whole preview frame is read as luminance at the preview size. ReaderException
			// means this frame held no readable code.
			String code = mReader.decode(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
			// Stops further frames so the result is sent only once.
			mCamera.setPreviewCallback(null);
			// only a web address is handed on: the sign-in takes nothing else
			ArrayList<String> urls = new ArrayList<>();
			if (code.matches("(?i)https?://\\S+"))
				urls.add(code);
			Bundle codes = new Bundle();
			codes.putStringArrayList("qrcodes", urls);
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(SCANNED_QR_CODE).putExtra(SCANNED_QR_CODE, codes));
			finish();
		}
		catch (ReaderException e)
		{
			// no code in this frame: the next one is tried
		}
	}
}
