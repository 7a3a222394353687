/*
 * Takes a photo with the app's camera and stores the part chosen by the crop mask as a quick dial
 * item's picture. The flow runs in order: the camera permission is asked, the camera starts, the
 * result is decoded and shown, and the save button writes a PNG and merges the item with its new
 * file path. The item is named by the EXTRA_ITEM_ID extra, which start sets.
 */
package cz.dorvezo.softphone.quickdial;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.softphone.app.BasePermissionActivity;
import cz.dorvezo.softphone.camera.CameraActivity;
import cz.dorvezo.softphone.widget.CropImageMask;
import cz.dorvezo.softphone.widget.CropableImageView;

/**
 * Gives a quick dial item a picture: the app's camera takes it, and the round part of it that the
 * mask shows becomes the item's avatar.
 */
public class QuickDialPhotoActivity extends BasePermissionActivity
{
	private static final Log LOG = new Log(QuickDialPhotoActivity.class);
	public static final String EXTRA_ITEM_ID = "itemId";

	private CropableImageView mImage;
	private CropImageMask mMask;

	public static void start(@NonNull Context context, @NonNull String itemId)
	{
		context.startActivity(new Intent(context, QuickDialPhotoActivity.class).putExtra(EXTRA_ITEM_ID, itemId));
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quick_dial_photo);
		mImage = findViewById(R.id.photo);
		mMask = findViewById(R.id.mask);
		// The mask crops from this image view, so it must be linked before the photo is set.
		mMask.setImageView(mImage);
		findViewById(R.id.save_btn).setOnClickListener(v -> save());
		// The permission request and the camera run only on first creation, not when the activity
		// is recreated.
		if (savedInstanceState == null)
			askCameraPermission(OPTION_PHOTO_CAMERA);
	}

	@Override
	protected void onPermissionGranted(Permission permission, int requestCode)
	{
		startCamera(CameraActivity.CAMERA_TYPE_STILL, REQUEST_CAMERA);
	}

	@Override
	protected Class<? extends BasePermissionActivity> getOriginatorClass()
	{
		return QuickDialPhotoActivity.class;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes are left to the superclass call above.
		if (requestCode != REQUEST_CAMERA)
			return;
		// A cancelled or empty capture closes the screen, since there is nothing to crop.
		if (resultCode != RESULT_OK || data == null)
		{
			finish();
			return;
		}
		// The decoded photo is kept through setPhoto, and the view shows that kept bitmap.
		setPhoto(BitmapFactory.decodeFile(data.getStringExtra(CameraActivity.EXTRA_FILE_PATH)));
		mImage.setImageBitmap(mPhoto);
	}

	/**
	 * Stores the round part as the item's picture.
	 */
	private void save()
	{
		QuickDialStorage storage = QuickDialUtil.getStorage();
		// If the item was removed in the meantime, the screen just closes without saving.
		QuickDialItem item = storage.getItem(getIntent().getStringExtra(EXTRA_ITEM_ID));
		if (item == null)
		{
			finish();
			return;
		}
		File folder = new File(Application.Path.data(), "quickdial");
		folder.mkdirs();
		// The file is named by the id's hash in hex; for example, a hash of 255 gives "ff.png", so
		// saving again overwrites the same file.
		File file = new File(folder, Integer.toHexString(item.getId().hashCode()) + ".png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			mMask.getSelectedImage().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		catch (IOException e)
		{
			LOG.error("Can't store %s: %s", file, e);
			AndroidUtil.toast(true, R.string.file_corrupted_not_supported);
			// On a write error the screen stays open and the item is left unchanged.
			return;
		}
		// The item keeps its id, name and URI, and only its picture path changes.
		storage.mergeItem(new QuickDialItem(item.getId(), item.getDisplayName(), item.getUri(), file.getPath()), new MergeableNodeAttributes());
		storage.save();
		finish();
	}

	@Override
	protected void onDestroy()
	{
		// Drops the kept photo when the activity ends.
		setPhoto(null);
		super.onDestroy();
	}
}
