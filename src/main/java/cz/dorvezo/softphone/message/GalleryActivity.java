/*
 * Shows the device's images and videos grouped into albums in a grid, and opens
 * GalleryAlbumActivity for the album tapped. Each grid cell shows the first projected column as
 * its name and asks the base class to fetch a preview. When the album screen returns RESULT_OK,
 * its result intent is passed straight back and this screen closes. On any other return, the
 * tapped album's bitmap cache is dropped and the cursor reloaded.
 */
package cz.dorvezo.softphone.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.GridView;

import cz.dorvezo.gui.softphone.R;

public class GalleryActivity extends MediaBaseActivity {
	public static final String EXTRA_SEND_TO = "_send_to";

	public static final int REQUEST_CODE_GALLERY_ALBUM = 1001;
	/**
	 * Selection with an embedded GROUP BY: the text closes and reopens a parenthesis around "GROUP
	 * BY 1", so it is only valid SQL when the query places the selection inside parentheses, and
	 * yields one row per value of the first projected column.
	 */
	public static final String SELECTION = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
			+ MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
			+ MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ") GROUP BY 1,(1";

	private GalleryAdapter mAdapter;

	private String mTitleName;
	/**
	 * Album of the last tap, kept so its cached previews can be cleared after returning.
	 */
	private String mLastSelectedBucket;
	
	public class GalleryAdapter extends CursorAdapter {

		public GalleryAdapter(Context context, Cursor cursor) {
			super(context, cursor, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			View view = getLayoutInflater().inflate(R.layout.gallery_item, null);
			holder.mPreview = view.findViewById(R.id.gallery_preview);
			holder.mPreview.setContainerDimessions(MediaBaseActivity.GALLERY_ITEM_DIM);

			view.setTag(holder);

			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();

			// Bucket Id or Name ...
			String imageId = cursor.getString(cursor.getColumnIndex(GALLERY_PROJECTION[0]));
			holder.mPreview.setNameText(imageId);
			holder.mId = imageId;

			sendFetchImageBitmapMessage(holder, imageId, -1, false);
		}
	}
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);
		mTitleName = getIntent().getStringExtra(EXTRA_SEND_TO);
		setToolbarTitle(getString(R.string.send_to, mTitleName));
		GridView gridView = findViewById(R.id.gallery);

		// Newest first by date taken; mCursor is kept so clicks and reloads read the same cursor
		// the adapter shows.
		mCursor = getMediaCursor(GALLERY_PROJECTION, SELECTION, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");

		mAdapter = new GalleryAdapter(this, mCursor);
		gridView.setAdapter(mAdapter);

		gridView.setOnItemClickListener((parent,itemView,position,id) -> {
            onItemClicked(mCursor, position);
        });
	}

	private void onItemClicked(Cursor cursor, int position) {
		cursor.moveToPosition(position);
		mLastSelectedBucket = cursor.getString(cursor.getColumnIndex(GALLERY_PROJECTION[0]));
		//List items inside selected bucket.
		Intent intent = new Intent(this, GalleryAlbumActivity.class);
		intent.putExtra(GalleryAlbumActivity.EXTRA_ALBUM_NAME, mLastSelectedBucket);
		intent.putExtra(Intent.EXTRA_TITLE, mTitleName);
		startActivityForResult(intent, REQUEST_CODE_GALLERY_ALBUM);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only a successful return from the album screen ends this one; its intent is forwarded
		// unchanged as this activity's result.
		if (requestCode == REQUEST_CODE_GALLERY_ALBUM && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			//Clear the bitmap cache for the selected bucket.
			removeCacheForId(mLastSelectedBucket);

			// Close the old cursor.
			closeCursor();
			//Cursor changed.
			mCursor = getMediaCursor(GALLERY_PROJECTION, SELECTION, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
			mAdapter.changeCursor(mCursor);
			mAdapter.notifyDataSetChanged();
		}
	}
}
