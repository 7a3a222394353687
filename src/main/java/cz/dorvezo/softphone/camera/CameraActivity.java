/*
 * Full-screen capture screen that uses CameraApi21 on Lollipop and later or CameraApi17 otherwise,
 * drives it from the capture button, flash toggle and camera switch, and returns the captured file
 * to its caller. A tap takes a picture; when the intent asks for CAMERA_TYPE_VIDEO, a long press
 * starts recording and releasing the button stops it. On completion it either opens
 * ShowMediaActivity for review, whose result is relayed or leads to a retake, or finishes at once
 * with createResultIntent. mIsCapturing blocks overlapping captures, the camera is closed in
 * onPause and reopened in onResume, and the camera index and flash ordinal survive recreation
 * through the saved bundle.
 */
package cz.dorvezo.softphone.camera;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorInflater;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.camera.BaseCamera.FlashState;
import cz.dorvezo.softphone.camera.BaseCamera.FlashStateListener;
import cz.dorvezo.softphone.camera.BaseCamera.OnCaptureListener;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.message.ShowMediaActivity;

import java.io.File;
import java.util.Date;

public class CameraActivity extends SoftphoneActivity implements OnTouchListener, OnCaptureListener, FlashStateListener {

	/**
	 * Records which kind of capture the button started; onTouch checks for Video to decide whether
	 * releasing the button stops recording.
	 */
	enum CaptureState {
		Image, Video, None
	}

	/**
	 * Values for EXTRA_CAMERA_TYPE; an intent without that extra is treated as CAMERA_TYPE_STILL.
	 */
	public static final int CAMERA_TYPE_STILL = 3;
	public static final int CAMERA_TYPE_VIDEO = 4;

	public static final int REQUEST_CODE_PREVIEW = 100;

	private static final int FLIPPING_DURATION = 200;

	private static final String EXTRA_CAMERA = "camera";
	private static final String EXTRA_FLASH = "flash";

	private static final String IMAGE_FILE_NAME_DEFAULT = "camera.jpg";

	/**
	 * Arguments to getOutputMediaFile, not the values put into result intents.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;

	public static final String EXTRA_FILE_TYPE = "_file_type";
	public static final String EXTRA_FILE_PATH = "_file_path";
	public static final String EXTRA_CAMERA_TYPE = "_camera_type";
	public static final String EXTRA_SHOW_RESULT_PREVIEW = "show_preview";
	public static final String EXTRA_RESULT_PREVIEW_TITLE = "preview_result_title";
	public static final String EXTRA_RETAKE = "retake";

	/**
	 * Set when a capture starts and cleared in onCaptureCompleted or onCaptureError, so taps and
	 * long presses in between are ignored.
	 */
	private boolean mIsCapturing;
	private boolean mShouldShowResultPreview;
	/**
	 * Set in onPause so onResume knows the camera was closed; the retake path clears it after
	 * reopening the camera itself.
	 */
	private boolean mPaused;
	private String mPreviewResultTitle;

	private View mOverlayView;

	private ImageView mSwitchCameraView;
	private ImageSwitcher mFlashView;

	private CaptureState mCaptureState = CaptureState.None;

	private ImageView mCaptureView;

	private View mCaptureButton;

	private Drawable mPressedDrawable;
	private Drawable mNormalDrawable;

	private CameraPreview mCameraPreview;

	private BaseCamera mCamera;

	private View mRecordingContainer;

	private ImageView mRecordIconView;

	private Chronometer mRecordingTime;

	/**
	 * Index 0 is the rear icon and 1 the front icon; mCurrentIndex > 0 is also passed to the
	 * camera constructor as the front-facing flag.
	 */
	private Drawable[] mCameraSwitchDrawables =
			new Drawable[] {AndroidUtil.getDrawable(R.drawable.ic_camera_rear_48dp), AndroidUtil.getDrawable(R.drawable.ic_camera_front_48dp)};

	private int mCurrentIndex;

	/**
	 * Played in pairs: from the rear camera animator 0 then 1, from the front camera animator 2
	 * then 3, with the icon swapped between the two halves.
	 */
	private Animator[] mFlipping = {AnimatorInflater.loadAnimator(AndroidUtil.getContext(), R.animator.flip1),
			AnimatorInflater.loadAnimator(AndroidUtil.getContext(), R.animator.flip2), AnimatorInflater.loadAnimator(AndroidUtil.getContext(), R.animator.flip3),
			AnimatorInflater.loadAnimator(AndroidUtil.getContext(), R.animator.flip4)};

	private AnimatorListener mAnimatorListener = new AnimatorListener() {
		@Override
		public void onAnimationStart(Animator animator) {
		}

		@Override
		public void onAnimationRepeat(Animator animator) {
		}

		@Override
		public void onAnimationEnd(Animator animator) {
			// At the end of a first half the index toggles, the matching second half starts (1
			// when switching to front, 3 when switching back), and the new icon is shown mid-flip.
			if (animator == mFlipping[0] || animator == mFlipping[2]) {
				mCurrentIndex = (mCurrentIndex == 0) ? 1 : 0;
				mFlipping[mCurrentIndex == 1 ? 1 : 3].start();
				mSwitchCameraView.setImageDrawable(mCameraSwitchDrawables[mCurrentIndex]);
				mSwitchCameraView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onAnimationCancel(Animator animator) {
		}
	};

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.camera_screen);
		// Review of the result is on unless the caller passes false.
		mShouldShowResultPreview = getIntent().getBooleanExtra(EXTRA_SHOW_RESULT_PREVIEW, true);
		mPreviewResultTitle = getIntent().getStringExtra(EXTRA_RESULT_PREVIEW_TITLE);
		mCaptureButton = findViewById(R.id.btn_capture);
		mCaptureView = findViewById(R.id.capture_view);
		mSwitchCameraView = findViewById(R.id.camera_switch);
		mFlashView = findViewById(R.id.btn_flash);
		mRecordIconView = findViewById(R.id.recording_icon);
		mRecordingContainer = findViewById(R.id.recording_container);
		mRecordingTime = findViewById(R.id.recording_time);
		mCameraPreview = findViewById(R.id.camera_preview);
		mOverlayView = findViewById(R.id.camera_overlay);
		// mutate gives this drawable its own state, so the tint does not reach other drawables
		// loaded from ic_cam_click.
		Drawable d = AndroidUtil.getDrawable(R.drawable.ic_cam_click).mutate();
		DrawableCompat.setTint(d, AndroidUtil.getColor(R.color.capture_pressed_color));
		mRecordIconView.setImageDrawable(d);
		// 0 (rear) on a fresh start; otherwise the index saved in onSaveInstanceState.
		mCurrentIndex = savedInstanceState == null ? 0 : savedInstanceState.getInt(EXTRA_CAMERA, 0);

		mSwitchCameraView.setImageDrawable(mCameraSwitchDrawables[mCurrentIndex]);
		mCamera = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new CameraApi21(mCameraPreview, mCurrentIndex > 0, this) :
				new CameraApi17(mCameraPreview, mCurrentIndex > 0, this);
		mCamera.setOnCaptureListener(this);
		// The saved ordinal is mapped back through FlashState.values(); when the key is missing,
		// the default is the camera's current state, so nothing changes.
		mCamera.setFlashState(savedInstanceState == null ? mCamera.getFlashState() : FlashState.values()[savedInstanceState.getInt(EXTRA_FLASH, mCamera.getFlashState().ordinal())]);
		// The ImageSwitcher builds its views through getImageView and animates between them each
		// time setFlashView sets a new icon.
		mFlashView.setFactory(this::getImageView);
		mFlashView.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.in));
		mFlashView.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.out));
		mFlashView.setOnClickListener(v -> handleNextFlash());

		mNormalDrawable = AndroidUtil.getDrawable(R.drawable.ic_cam_click).mutate();
		mPressedDrawable = AndroidUtil.getDrawable(R.drawable.ic_cam_click).mutate();
		DrawableCompat.setTint(mPressedDrawable, AndroidUtil.getColor(R.color.capture_pressed_color));
		mCaptureView.setImageDrawable(DrawableUtil.getStateListDrawable(mPressedDrawable, mNormalDrawable));
		mCaptureButton.setBackground(AndroidUtil.getDrawable(R.drawable.ic_cam_click_bg));
		mCaptureButton.setOnClickListener(v -> captureImage());
		// A long click returning true keeps the click from firing as well, so a long press records
		// video without also taking a picture.
		if (getIntent().getIntExtra(EXTRA_CAMERA_TYPE, CAMERA_TYPE_STILL) == CAMERA_TYPE_VIDEO) {
			mCaptureButton.setOnLongClickListener(view -> captureVideo());
		}
		// Touch handling only adds visual feedback and stops recording, because onTouch returns
		// false and leaves click and long-click handling to the view.
		mCaptureButton.setOnTouchListener(this);
		// All four flip animators act on the switch icon and report to mAnimatorListener, which
		// chains each first half into its second half.
		for (Animator flipping : mFlipping) {
			flipping.setTarget(mSwitchCameraView);
			flipping.setDuration(FLIPPING_DURATION);
			flipping.addListener(mAnimatorListener);
		}
		mSwitchCameraView.setOnClickListener(v -> onSwitchCameraClicked());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera index and flash ordinal read back in onCreate are written only when a camera
		// exists.
		if (mCamera != null) {
			outState.putInt(EXTRA_CAMERA, mCurrentIndex);
			outState.putInt(EXTRA_FLASH, mCamera.getFlashState().ordinal());
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Press hides the flash and switch controls. On release, or when the system cancels the
		// gesture, recordVideo is called with null only while a video capture is in progress. The
		// hidden controls are shown again only in onCaptureError, and the switch control also in
		// onActivityResult.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			animateView(v, R.anim.zoom_out);
			mFlashView.setVisibility(View.GONE);
			mSwitchCameraView.setVisibility(View.GONE);
			mCaptureView.setImageDrawable(mPressedDrawable);
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			animateView(v, R.anim.zoom_in);
			mCaptureView.setImageDrawable(mNormalDrawable);
			// A long press has already set Video before this release, so recording stops here. A
			// tap's click is handled after this listener, so a tap's Image state is set after the
			// reset to None.
			if (mCaptureState == CaptureState.Video) {
				mCamera.recordVideo(null);
			}
			mCaptureState = CaptureState.None;
			break;
		}
		return false;
	}

	@Override
	public void onCaptureCompleted(File outputMediaFile, boolean isVideo) {
		// Only a video shows the recording timer, so only a video needs it stopped and hidden.
		if (isVideo) {
			mRecordingTime.stop();
			mRecordingContainer.setVisibility(View.GONE);
		}
		mIsCapturing = false;
		// With review enabled the result is sent later from onActivityResult; otherwise the file
		// path goes straight back to the caller.
		if (mShouldShowResultPreview) {
			showCaptureResultPreview(outputMediaFile, isVideo);
		} else {
			setResult(RESULT_OK, createResultIntent(outputMediaFile.getAbsolutePath(), isVideo));
			finish();
		}
	}

	@Override
	public void onCaptureError(boolean closeCamera) {
		mCaptureState = CaptureState.None;
		mIsCapturing = false;
		mCaptureButton.setOnTouchListener(this);
		mRecordingTime.stop();
		// The state fields above change immediately, while the controls hidden on press reappear
		// only once AndroidUtil.handler runs this task.
		AndroidUtil.handler.post(() -> {
			mFlashView.setVisibility(View.VISIBLE);
			mSwitchCameraView.setVisibility(View.VISIBLE);
			mRecordingContainer.setVisibility(View.GONE);
		});
		// closeCamera is true for the no-argument BaseCamera.onCaptureError, which ends the
		// screen.
		if (closeCamera) {
			finish();
		}
	}

	@Override
	public void onCaptureVideoStart() {
		mRecordingContainer.setVisibility(View.VISIBLE);
		// Setting the base to the current elapsed time makes the timer count from 00:00.
		mRecordingTime.setBase(SystemClock.elapsedRealtime());
		mRecordingTime.start();
	}

	/**
	 * Factory for the flash ImageSwitcher: each view fills the frame and scales the icon to fit.
	 */
	private ImageView getImageView() {
		ImageView flashView = new ImageView(getBaseContext());
		flashView.setScaleType(ScaleType.FIT_CENTER);
		final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		flashView.setLayoutParams(layoutParams);
		return flashView;
	}

	/**
	 * Ignored while a capture is in progress, so repeated taps do not start a second takePicture.
	 */
	private void captureImage() {
		if (!mIsCapturing) {
			mIsCapturing = true;
			mCaptureState = CaptureState.Image;

			mCamera.takePicture(getOutputMediaFile(MEDIA_TYPE_IMAGE));
		}
	}

	private boolean captureVideo() {
		if (!mIsCapturing) {
			mIsCapturing = true;
			mCaptureState = CaptureState.Video;
			mCamera.recordVideo(getOutputMediaFile(MEDIA_TYPE_VIDEO));
		}
		// Returns true even when the press is ignored, so a long press never falls through to a
		// click.
		return true;
	}

	private void animateView(View view, int animId) {
		Animation flipAnimation =
				AnimationUtils.loadAnimation(CameraActivity.this, animId);
		// setFillAfter keeps the final scale after the animation ends, so the zoom_out state lasts
		// until zoom_in plays on release.
		view.bringToFront();
		flipAnimation.setFillAfter(true);
		view.startAnimation(flipAnimation);
	}

	/**
	 * The icon is updated before the camera applies the new state; onFlashStateChanged may later
	 * redraw it from the camera's actual state.
	 */
	private void handleNextFlash() {
		final FlashState nextFlashState = mCamera.getNextFlashState();
		setFlashView(nextFlashState);
		mCamera.setFlashState(nextFlashState);
	}

	private void setFlashView(FlashState flashState) {
		// NOT_SUPPORTED hides the control and matches no case below, so the icon stays unchanged.
		if (flashState == FlashState.NOT_SUPPORTED) {
			mFlashView.setVisibility(View.GONE);
		} else {
			mFlashView.setVisibility(View.VISIBLE);
		}

		switch (flashState) {
		case OFF:
			mFlashView.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_flash_off));
			break;
		case ON:
			mFlashView.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_flash_on));
			break;
		case AUTO:
			mFlashView.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_flash_auto));
			break;
		default:
			break;
		}
	}

	private void onSwitchCameraClicked() {
		mOverlayView.setVisibility(View.VISIBLE);
		// Starts the first half of the flip that matches the current camera, and the overlay
		// covers the preview for 800 ms while the camera switches.
		mFlipping[mCurrentIndex != 0 ? 2 : 0].start();
		mCamera.switchCamera();
		AndroidUtil.handler.postDelayed(() -> mOverlayView.setVisibility(View.GONE), 800);
	}

	/**
	 * For still capture this is always camera.jpg at the root of external storage, whatever the
	 * type. For video-type screens both photos and videos go into DCIM/<app name>, named from the
	 * current date, and any other type returns null.
	 */
	private File getOutputMediaFile(int type) {
		File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME_DEFAULT);
		if (getIntent().getIntExtra(EXTRA_CAMERA_TYPE, CAMERA_TYPE_STILL) == CAMERA_TYPE_VIDEO) {
			mediaStorageDir = new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM), getString(R.string.app_name));
			CharSequence dateFormat = DateFormat.format(AndroidUtil.getString(R.string.media_file_name_formate), new Date());
			// Create the storage directory if it does not exist
			mediaStorageDir.mkdirs();
			File mediaFile;
			if (type == MEDIA_TYPE_IMAGE) {
				mediaFile = new File(mediaStorageDir, getString(R.string.captured_image_name, dateFormat));
			} else if (type == MEDIA_TYPE_VIDEO) {
				mediaFile = new File(mediaStorageDir, getString(R.string.captured_video_name, dateFormat));
			} else {
				return null;
			}
			return mediaFile;
		}
		return mediaStorageDir;
	}

	@Override
	public void onFlashStateChanged() {
		// Called back by the camera so the icon follows the flash state the camera actually holds.
		setFlashView(mCamera.getFlashState());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// RESULT_OK passes the reviewer's data on to the caller. Any other result retakes only if
		// EXTRA_RETAKE is true, and a missing data intent counts as no retake and finishes.
		// mPaused is cleared because the camera is reopened here, before onResume runs, so
		// onResume does not open it a second time.
		case REQUEST_CODE_PREVIEW:
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, data);
				finish();
			} else {
				mPaused = false;
				mSwitchCameraView.setVisibility(View.VISIBLE);
				boolean retake = data != null && data.getBooleanExtra(EXTRA_RETAKE, false);
				if (retake && mCamera != null) {
					mCamera.reopenCamera();
				} else {
					finish();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * EXTRA_FILE_TYPE holds the isVideo boolean, not MEDIA_TYPE_IMAGE or MEDIA_TYPE_VIDEO.
	 */
	public static Intent createResultIntent(String filePath, boolean isVideo) {
		Intent result = new Intent();
		result.putExtra(EXTRA_FILE_PATH, filePath);
		result.putExtra(EXTRA_FILE_TYPE, isVideo);
		return result;
	}

	public void showCaptureResultPreview(File media, boolean isVideo) {
		Intent i = new Intent(this, ShowMediaActivity.class);
		// Opens the file in review mode; the reviewer's answer comes back to onActivityResult
		// under REQUEST_CODE_PREVIEW.
		i.setData(Uri.fromFile(media));
		i.putExtra(ShowMediaActivity.EXTRA_VIEW_MODE, ShowMediaActivity.VIEW_MODE_REVIEW);
		// ShowMediaActivity's media types, the reverse of MEDIA_TYPE_IMAGE and MEDIA_TYPE_VIDEO in
		// this class.
		i.putExtra(ShowMediaActivity.EXTRA_MEDIA_TYPE, isVideo ? ShowMediaActivity.MEDIA_TYPE_VIDEO : ShowMediaActivity.MEDIA_TYPE_IMAGE);
		i.putExtra(ShowMediaActivity.EXTRA_TITLE, mPreviewResultTitle);
		startActivityForResult(i, REQUEST_CODE_PREVIEW);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reopens only after a pause and only once the preview texture is available.
		if (mPaused && mCameraPreview.isAvailable()) {
			mCamera.reopenCamera();
		}
		mPaused = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs whenever the screen leaves the foreground, including when the review screen opens,
		// so the camera is released every time.
		mPaused = true;
		if (mCamera != null) {
			mCamera.closeCamera();
		}
	}
}
