/*
 * Scans a QR code and passes its first decoded value to cloud authentication. Tapping the scan
 * image requests camera permission, and once it is granted the scanner activity starts. The scan
 * result comes back as a local broadcast to QrReceiver, which validates it, plays an acknowledge
 * or error sound and replies with an ordered broadcast carrying the verdict. A valid value shows a
 * progress dialog and starts Instance.Cloud.authenticate, and onAuthenticated closes the dialog
 * and reports the outcome as a toast or an alert. The receiver is registered during onCreate and
 * unregistered in onDestroy, where the sound player is also released.
 */
package cz.dorvezo.forms.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Handle;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.cloudsoftphone.qrcode.QRCodeActivity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.io.IOException;
import java.util.ArrayList;

public class WebAuthenticationActivity extends cz.dorvezo.app.Activity implements Permission.OnResult
{
	/**
	 * At most one player is kept; each playSound releases the previous one before creating
	 * another.
	 */
	protected MediaPlayer mMediaPlayer;
	protected QrReceiver mQrReceiver = new QrReceiver();
	protected static final int REQUEST_SCAN = 1234;
	private ProgressDialog mProgressBar;
	/**
	 * Handle of the authentication in progress, cleared when its callback arrives.
	 */
	private Handle mHandle;
	/**
	 * Built once per activity; every tap on the scan image reuses it, and results arrive in
	 * onPermission.
	 */
	private Permission mPermission = Permission.fromStrings(Manifest.permission.CAMERA);

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().getDecorView().setBackgroundColor(Color.WHITE);
		setContentView(R.layout.web_authentication);

		initViews();
	}

	private void initViews()
	{
		mProgressBar = new ProgressDialog(this);
		mProgressBar.setMessage(Util.getFontSpannableString(AndroidUtil.getString(R.string.loading)));

		registerQRReceiver();
		findViewById(R.id.scan_image).setOnClickListener(v -> mPermission.request(this));
	}

	private void registerQRReceiver()
	{
		IntentFilter filter = new IntentFilter(QRCodeActivity.SCANNED_QR_CODE);
		LocalBroadcastManager.getInstance(this).registerReceiver(mQrReceiver, filter);
	}

	@Override
	public void onPermission(@NonNull String permission, @NonNull Permission.Status status)
	{
		// An ordinary denial does nothing, so the user can tap again. A permanent denial shows a
		// snackbar offering the settings screen.
		switch (status)
		{
			case DeniedPermanently:
			{
				Utils.showPermissionDeniedSnack(Manifest.permission.CAMERA, R.string.camera_denied, null, getContentView(), true, AndroidUtil.getString(R.string.settings));
				break;
			}
			case Granted:
			{
				startActivityForResult(new Intent(this, QRCodeActivity.class), REQUEST_SCAN);
				break;
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		if (mMediaPlayer != null)
		{
			mMediaPlayer.release();
		}

		try
		{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mQrReceiver);
		}
		catch (IllegalArgumentException e)
		{
			// Receiver was not registered
		}

		super.onDestroy();
	}

	private boolean checkScanCallback(ArrayList<String> urls)
	{
		// Only the first scanned code is used. A null or empty list, or a null first entry, counts
		// as invalid and gives a toast plus the error sound.
		if (urls != null && urls.size() > 0)
		{
			String url = urls.get(0);

			if (url != null)
			{
				handleUrl(url);
				playSound(R.raw.qr_ack);
				return true;
			}
		}

		Toast.makeText(this, R.string.invalid_qr_code, Toast.LENGTH_SHORT).show();
		playSound(R.raw.qr_error);
		return false;
	}

	protected void handleUrl(String url)
	{
		// An empty value is ignored without showing the progress dialog.
		if (TextUtils.isEmpty(url))
		{
			return;
		}

		mProgressBar.show();
		mHandle = authenticate(url);
	}

	private void playSound(int resource)
	{
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int currentRingerMode = am.getRingerMode();
		// No sound is played in silent or vibrate mode. Otherwise it plays once on the ring
		// stream.
		if (currentRingerMode != AudioManager.RINGER_MODE_NORMAL)
		{
			return;
		}

		if (mMediaPlayer != null)
		{
			mMediaPlayer.release();
		}

		AssetFileDescriptor afd = getResources().openRawResourceFd(resource);
		try
		{
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
			mMediaPlayer.prepare();
			mMediaPlayer.setLooping(false);
			mMediaPlayer.start();
		}
		catch (IOException | IllegalStateException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The resource descriptor is closed whether playback started or failed.
			try
			{
				afd.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	private Handle authenticate(@NonNull String url)
	{
		return Instance.Cloud.authenticate(url, this::onAuthenticated);
	}

	/**
	 * A null or empty error means authentication passed; any other text is shown inside the
	 * failure alert.
	 */
	public void onAuthenticated(@Nullable String error)
	{
		mHandle = null;
		mProgressBar.dismiss();
		if (TextUtils.isEmpty(error))
		{
			AndroidUtil.toast(true, AndroidUtil.getString(R.string.web_authentication_passed));
		}
		else
		{
			AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(AndroidUtil.getString(R.string.web_authentication_failed, error))
				.setCancelable(false)
				.setPositiveButton(AndroidUtil.getString(cz.dorvezo.gui.softphone.R.string.ok), null)
				.create();
			ViewUtil.setDialogShowListener(dialog);
			dialog.show();
		}
	}

	private class QrReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(@NonNull Context context, @NonNull Intent intent)
		{
			String action = intent.getAction();
			if (QRCodeActivity.SCANNED_QR_CODE.equals(action))
			{
				Bundle data = intent.getBundleExtra(action);
				boolean valid = checkScanCallback(data != null ? data.getStringArrayList("qrcodes") : null);

				Intent broadcast = new Intent();
				broadcast.setAction("qrcode");
				broadcast.putExtra("qrcode", valid);
				// The reply is an ordered broadcast with action "qrcode" whose boolean extra tells
				// the sender whether the scan was accepted. This receiver is passed as the result
				// receiver with RESULT_OK as the initial code.
				context.sendOrderedBroadcast(broadcast, null, this, null, android.app.Activity.RESULT_OK, null, null);
			}
		}
	}
}
