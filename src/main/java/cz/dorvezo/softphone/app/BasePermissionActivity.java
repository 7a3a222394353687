package cz.dorvezo.softphone.app;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.softphone.camera.CameraActivity;

import java.io.File;

/**
 * Convenience methods for working with optional camera and gallery;
 * tries to cleanly request necessary permissions
 */
public abstract class BasePermissionActivity extends SoftphoneActivity implements Permission.OnResult {

	/**
	 * Request code used when starting the camera activity
	 */
	public static final int REQUEST_CAMERA = 1;

	/**
	 * Option codes also serve as request codes: askPermission passes them through and
	 * onPermissionGranted gets them back.
	 */
	public static final int OPTION_PHOTO_CAMERA = 0;
	public static final int OPTION_GALLERY = 1;
	public static final int OPTION_DOCUMENT = 2;
	public static final int OPTION_VIDEO_CAMERA = 3;

	/**
	 * New image from camera will be saved here
	 */
	protected File mImageCaptureFile;

	/**
	 * Used when the user decides to use the camera
	 */
	protected Uri mImageUri;

	/**
	 * Placeholder for the photo; may be null
	 */
	protected Bitmap mPhoto;

	/**
	 * Photo and video differ only by RECORD_AUDIO. onPermission counts grants against the number
	 * of strings, so adding a string here raises how many grants are needed.
	 */
	private Permission mPhotoCameraPermission = Permission.fromStrings(
			Manifest.permission.CAMERA,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);

	private Permission mVideoCameraPermission = Permission.fromStrings(
			Manifest.permission.CAMERA,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.RECORD_AUDIO);

	private Permission mStoragePermission = Permission.fromStrings(
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);

	/**
	 * We request multiple permissions in one batch; grants are counted
	 * until all of them have arrived
	 */
	private int mGrantedPermissionCount;
	private Permission mCurrentPermission;
	private int mRequestCode;


	@Override
	public void onPermission(@NonNull String s, @NonNull Permission.Status status) {
		// A denial does not reset the counter, so after one denial onPermissionGranted never fires
		// for this batch.
		if (status != Permission.Status.Granted) return;

		mGrantedPermissionCount++;

		// Fires only once every string of the current Permission has reported Granted; the photo
		// camera set needs three grant callbacks.
		if (mGrantedPermissionCount == mCurrentPermission.getPermissionStrings().length){
			onPermissionGranted(mCurrentPermission, mRequestCode);
		}
	}

	/**
	 * Implementation should allow originator activity to begin whatever
	 * it was waiting for
	 * @param requestCode
	 */
	protected abstract void onPermissionGranted(Permission permission, int requestCode);


	/**
	 * Override this to return the class where the original
	 * askPermission call came from, if it differs from BasePermissionActivity
	 * @return
	 */
	protected abstract Class<? extends BasePermissionActivity> getOriginatorClass();


	protected void askCameraPermission(int optionAction) {
		if (optionAction == OPTION_PHOTO_CAMERA) {
			askPermission(mPhotoCameraPermission, optionAction);
		}else if (optionAction ==OPTION_VIDEO_CAMERA){
			askPermission(mVideoCameraPermission, optionAction);
		}
	}

	protected void askStoragePermission(int optionAction) {
		askPermission(mStoragePermission, optionAction);
	}

	protected void askPermission(Permission permission, int requestCode) {
		// The fields must be reset and set before request(), because onPermission reads them and
		// an older batch's grants must not count.
		mGrantedPermissionCount = 0;
		mRequestCode = requestCode;
		mCurrentPermission = permission;

		mCurrentPermission.request(this);
	}

	/**
	 * Launch camera activity - can be used as a replacement for the default
	 * camera intent
	 */
	protected void startCamera() {
		// Camera type 3 is passed unchanged to CameraActivity; the result arrives with
		// REQUEST_CAMERA as request code.
		startCamera(3, REQUEST_CAMERA);
	}

	/**
	 * Launch camera activity with given start parameters; look at CameraActivity
	 * members to override them
	 *
	 * @param cameraType   set camera type.
	 * @param resultOption
	 * @see CameraActivity
	 */
	protected void startCamera(int cameraType, int resultOption) {
		startCamera(cameraType, resultOption, null);
	}

	/**
	 * Launch camera activity with given start parameters; look at CameraActivity
	 * members to override them
	 *
	 * @param cameraType   set camera type.
	 * @param resultOption
	 * @param extra        Bundle to be passed as extra into the activity. Can be null.
	 * @see CameraActivity
	 */
	protected void startCamera(int cameraType, int resultOption, Bundle extra) {
		Intent intent = new Intent(this, CameraActivity.class);

		intent.putExtra(CameraActivity.EXTRA_CAMERA_TYPE, cameraType);


		// send extra if not null
		if (extra != null) {
			// Extras are merged after _camera_type, so a bundle key of the same name replaces the
			// camera type.
			intent.putExtras(extra);
		}

		startActivityForResult(intent, resultOption);
	}

	/**
	 * Utility that helps correctly manage a bitmap of a size that can exceed
	 * screen size by a significant float; use it in onDestroy
	 */
	protected void setPhoto(Bitmap bitmap) {
		// The old bitmap is recycled before the field is replaced, so its pixel memory is freed
		// early; passing null just releases the current photo.
		if (mPhoto != null) {
			mPhoto.recycle();
			mPhoto = null;
			System.gc();

		}
		mPhoto = bitmap;
	}
}
