/*
 * Shows the media of one album, named by the EXTRA_ALBUM_NAME intent extra, as a four-column grid
 * and lets the user toggle items into the shared static MediaUtils.SELECTED_ITEMS map, keyed by
 * row id. Each tap either adds or removes an entry, then refreshes the toolbar title and menu from
 * the map's size. The OK menu item, or a RESULT_OK reply for REQUEST_CODE_SHOW_MEDIA, ends the
 * activity with RESULT_OK. Back first clears a non-empty selection and only finishes once nothing
 * is selected. If a tapped file has vanished, the path is rescanned and the album cursor is
 * queried again.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.Toast;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.softphone.util.MediaUtils;

import java.io.File;

import lombok.NonNull;

public class GalleryAlbumActivity extends MediaBaseActivity {
    public static final String EXTRA_ALBUM_NAME = "_album_name";
    public static final int REQUEST_CODE_SHOW_MEDIA = 1002;
    private AlbumAdapter mAdapter;
    private String mBucketName;
    private String mTitleName;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);
        // The selection map is static, so it can already hold items when this screen opens, and
        // the title must reflect that from the start.
        updateToolbar();
        GridView gallery = findViewById(R.id.gallery);
        mBucketName = getIntent().getStringExtra(EXTRA_ALBUM_NAME);
        mCursor = getAlbumCursor(mBucketName);
        mAdapter = new AlbumAdapter(this, mCursor);
        gallery.setNumColumns(4);
        gallery.setAdapter(mAdapter);
        // The lambda reads the mCursor field when the click fires, not when it is registered, so
        // clicks keep working after changeCursor swaps in a new cursor.
        gallery.setOnItemClickListener((parent, view, position, id) -> onItemClicked(view, mCursor, position));
        mTitleName = getIntent().getStringExtra(Intent.EXTRA_TITLE);
    }

    @Override
    @MainThread
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_ok:
                setResult(RESULT_OK);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SHOW_MEDIA && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is overridden so a pending selection is discarded before leaving.
        finishIfEmpty();
    }

    @Override
    protected void finishIfEmpty() {
        // First back with, say, 3 items selected clears them and stays on screen; the next back
        // finishes.
        if (MediaUtils.SELECTED_ITEMS.isEmpty() ) {
            finish();
        } else {
            MediaUtils.SELECTED_ITEMS.clear();
            updateToolbar();
            // Visible cells are rebound so bindView drops their selection overlays.
            mAdapter.notifyDataSetChanged();
        }
    }

    private void onItemClicked(View view, Cursor cursor, int position) {
        cursor.moveToPosition(position);
        // Columns are looked up by their index in BUCKET_PROJECTION: 0 id, 1 media type, 2 path, 3
        // name, 4 orientation.
        String picturePath = cursor.getString(cursor.getColumnIndex(BUCKET_PROJECTION[2]));
        String name = cursor.getString(cursor.getColumnIndex(BUCKET_PROJECTION[3]));
        int orientation = cursor.getInt(cursor.getColumnIndex(BUCKET_PROJECTION[4]));
        long bucketId = cursor.getLong(cursor.getColumnIndex(BUCKET_PROJECTION[0]));
        int type = cursor.getInt(cursor.getColumnIndex(BUCKET_PROJECTION[1]));

        // For a deleted file the cached entry for the id is dropped and the scanner is asked to
        // rescan the path. Its callback is moved onto the UI thread before the cursor is replaced,
        // and the selection is left unchanged.
        if (!new File(picturePath).exists()) {
            removeCacheForId(String.valueOf(bucketId));
            MediaScannerConnection.scanFile(this, new String[]{picturePath}, null, (path, uri) -> runOnUiThread(() -> changeCursor(path, uri)));
            Toast.makeText(this, R.string.file_not_found, Toast.LENGTH_SHORT).show();
            return;
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        // A cell whose holder is flagged corrupted cannot be selected.
        if (holder.mIsCorrupted) {
            Toast.makeText(this, R.string.file_corrupted_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }
        // A second tap on the same id removes it, so each tap toggles. The id is boxed to Long
        // here and in bindView, so keys match.
        if (MediaUtils.SELECTED_ITEMS.containsKey(bucketId)) {
            MediaUtils.SELECTED_ITEMS.remove(bucketId);
            holder.mPreview.setOverlay(false);
        } else {
            holder.mPreview.setOverlay(true);
            GalleryItem item = new GalleryItem(mBucketName, picturePath, bucketId, type, name);
            item.setOrientation(orientation);
            MediaUtils.SELECTED_ITEMS.put(bucketId, item);
        }
        updateToolbar();
    }

    private void changeCursor(String path, Uri uri) {
        // The old cursor is released before the fresh query is assigned and handed to the adapter.
        closeCursor();
        mCursor = getAlbumCursor(mBucketName);
        mAdapter.changeCursor(mCursor);
        mAdapter.notifyDataSetChanged();
    }

    private void updateToolbar() {
        // The menu appears only while something is selected. With 3 items the title becomes
        // count_selected formatted with 3, otherwise tap_photo.
        showToolbarMenu(!MediaUtils.SELECTED_ITEMS.isEmpty());
        setToolbarTitle(MediaUtils.SELECTED_ITEMS.isEmpty()
                ? getString(R.string.tap_photo) : getString(R.string.count_selected, MediaUtils.SELECTED_ITEMS.size()));
    }

    /**
     * An inner class, so it uses the activity's inflater and inherited helpers. Flags 0 means the
     * adapter registers no auto-requery.
     */
    class AlbumAdapter extends CursorAdapter {

        public AlbumAdapter(Context context, Cursor c) {
            super(context, c, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            ViewHolder holder = new ViewHolder();
            View view = getLayoutInflater().inflate(R.layout.gallery_album_item, null);
            holder.mPreview = view.findViewById(R.id.gallery_preview);
            // Each cell's preview container is sized to the same square, ALBUM_ITEM_DIM.
            holder.mPreview.setContainerDimessions(ALBUM_ITEM_DIM);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            Long id = cursor.getLong(cursor.getColumnIndex(BUCKET_PROJECTION[0]));
            // Cells are recycled, so the overlay is set on every bind from the shared map.
            // Otherwise a reused cell would keep the previous row's state.
            holder.mPreview.setOverlay(MediaUtils.SELECTED_ITEMS.containsKey(id));
            int type = cursor.getInt(cursor.getColumnIndex(BUCKET_PROJECTION[1]));
            int orientation = cursor.getInt(cursor.getColumnIndex(BUCKET_PROJECTION[4]));
            holder.mPreview.setMediaType(type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
            holder.mId = id.toString();
            holder.mOrientation = orientation;
            // mId and mOrientation are stored on the holder before it is passed with the fetch
            // request.
            sendFetchImageBitmapMessage(holder, id.toString(), type, true);
        }
    }
}
