/*
 * Lists non-image, non-video files from the media store in a searchable list and lets the user
 * pick one to attach. onCreate and updateList both build a cursor through getDocuemntCursor,
 * switch between the list and the empty-state text with refreshViews, and hand the cursor to
 * DocumentAdapter. DocumentAdapter renders the extension badge, name and formatted size for each
 * row. Typing in the toolbar search view schedules updateList after a 300 ms pause, and closing
 * the search reloads the unfiltered list. A tap records the chosen file in the shared
 * MediaUtils.SELECTED_ITEMS map and finishes with RESULT_OK; the result intent carries no data, so
 * the choice lives in that map.
 */
package cz.dorvezo.softphone.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.softphone.util.CheatSheet;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.softphone.util.Utils;

import java.io.File;

import lombok.NonNull;

/*
 * This class is used for selecting a document (all files except images and videos) to send in the message.
 */

public class DocumentActivity extends MediaBaseActivity {
	
	/**
	 * Result-intent key under which sendFileAndFinish returns the chosen path.
	 */
	public static final String EXTRA_FILE_PATH = "_file_path";
	
	/**
	 * Step between size units: bytes to KB, KB to MB and so on.
	 */
	public static final int DIVIDER = 1024;
	
	/**
	 * Unit levels for getSizeString; getFileSize starts at SIZE_IN_KB and raises the level once
	 * per division by DIVIDER.
	 */
	public static final int SIZE_IN_KB = 0;
	public static final int SIZE_IN_MB = 1;
	public static final int SIZE_IN_GB = 2;
	public static final int SIZE_IN_TB = 3;
	
	/**
	 * Ordered unit levels; its length caps the level getFileSize may reach at SIZE_IN_TB.
	 */
	public static final int[] SIZES = { SIZE_IN_KB, SIZE_IN_MB, SIZE_IN_GB, SIZE_IN_TB };

	private ListView mListView;
	private TextView mNoDocumentView;

	private DocumentAdapter mDocumentAdapter;

	private String mTitle;
    @Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.document_screen);
		setToolbarTitle(getString(R.string.lbl_documents));
		mListView = findViewById(R.id.document_list);
		mNoDocumentView = findViewById(R.id.no_documents);

		mTitle = getIntent().getStringExtra(Intent.EXTRA_TITLE);

		// The first load has no name filter; a null or empty cursor shows the empty-state text
		// instead of the list.
		Cursor cursor = getDocuemntCursor(null);
		refreshViews(cursor == null || cursor.getCount() == 0);
		
		mDocumentAdapter = new DocumentAdapter(this, cursor);
		mListView.setAdapter(mDocumentAdapter);
		
		mListView.setOnItemClickListener((parent, view, position, id) -> {
            onItemClicked(view, position);
        });
	}

	/**
	 * Clear button of the search view, shown only while the query is non-empty.
	 */
	private ImageView mCloseView;
	private SearchView mSearchView;

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.document_menu, menu);

		MenuItem searchItem = menu.findItem(R.id.action_search);

		mSearchView = (SearchView) searchItem.getActionView();

		int whiteColor = AndroidUtil.getColor(R.color.white_color);

		EditText searchText = mSearchView.findViewById(R.id.search_src_text);
		searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		searchText.setTextColor(whiteColor);
		searchText.setHintTextColor(whiteColor);
		searchText.setHint(AndroidUtil.getString(R.string.doc_search_hint));

		mCloseView = mSearchView.findViewById(R.id.search_close_btn);

		ImageView magGlassView = mSearchView.findViewById(R.id.search_button);
		// The close button starts hidden and is shown again by onQueryTextChange once text is
		// typed.
		mCloseView.setVisibility(View.GONE);

		CheatSheet.setup(magGlassView, AndroidUtil.getString(R.string.search_hint));
		CheatSheet.setup(mCloseView, AndroidUtil.getString(R.string.lbl_close));

		// Lets the expanded search field take the whole toolbar width instead of the view's
		// default cap.
		mSearchView.setMaxWidth(Integer.MAX_VALUE);

		// Expanding the search hides the clear button until text is typed.
		mSearchView.setOnSearchClickListener(v -> mCloseView.setVisibility(View.GONE));
		mSearchView.setOnCloseListener(() -> onSearchViewClose());
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves submit to the SearchView's default handling; filtering
				// already happens on each text change.
				return false;
			}

			@Override
			public boolean onQueryTextChange(final String query) {
				if (query.length() == 0)
					mCloseView.setVisibility(View.GONE);
				else
					mCloseView.setVisibility(View.VISIBLE);
				// Debounce: each keystroke cancels the pending update posted with this listener as
				// token and schedules a new one 300 ms ahead, so typing "rep" quickly runs a
				// single query for "rep".
				AndroidUtil.handler.removeCallbacksAndMessages(this);
				AndroidUtil.handler.postAtTime(() ->  updateList(query), this, SystemClock.uptimeMillis() + 300);
				return true;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	@MainThread
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		// The toolbar Up button first collapses an open search, and only when the search is
		// already iconified does it go on to finishIfEmpty.
		if (item.getItemId() == android.R.id.home) {
			if (!mSearchView.isIconified()) {
				onSearchViewClose();
			} else {
				finishIfEmpty();
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Reloads the unfiltered list and collapses the search view; as the SearchView close listener,
	 * returning false keeps the view's default close behaviour.
	 */
	public boolean onSearchViewClose() {
		updateList(null);
		mCloseView.setVisibility(View.GONE);
		mSearchView.onActionViewCollapsed();
		return false;
	}
	
	/**
	 * Re-queries with the given filter; changeCursor closes the previous cursor, so nothing should
	 * keep using it.
	 */
	public void updateList(String query) {
		Cursor cursor = getDocuemntCursor(query);
		refreshViews(cursor == null || cursor.getCount() == 0);
		mDocumentAdapter.changeCursor(cursor);
	}

	
	/**
	 * AND binds tighter than OR, so rows match either a known MIME type that is not image or
	 * video, or no MIME type with a path lacking "data" and any hidden segment but containing a
	 * dot. Both branches also require a media type other than image or video, and with a query
	 * both get the name LIKE filter.
	 */
	private Cursor getDocuemntCursor(String query) {
		boolean hasQuery = !TextUtils.isEmpty(query);
		String nameFilter = hasQuery ? " AND " + FILE_PROJECTION[3] + " LIKE ?" : "";
		String selection = "media_type!=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE 
			+ " AND " + "media_type!=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO 
			+ " AND " + MediaStore.Files.FileColumns.MIME_TYPE + " IS NOT NULL"
			+ " AND " + MediaStore.Files.FileColumns.MIME_TYPE + " NOT LIKE ?"
			+ " AND " + MediaStore.Files.FileColumns.MIME_TYPE + " NOT LIKE ?"
			+ nameFilter
			// Files without a MIME type: skip hidden files and keep only names with an extension
			+ " OR " + "media_type!=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE 
			+ " AND " + "media_type!=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO 
			+ " AND " + MediaStore.Files.FileColumns.MIME_TYPE + " IS NULL" 
			+ " AND " + FILE_PROJECTION[2] + " NOT LIKE ?"
			+ " AND " + FILE_PROJECTION[2] + " NOT LIKE ?"
			+ " AND " + FILE_PROJECTION[2] + " LIKE ?"
			+ nameFilter;

		
		// Wraps the query for a substring match, e.g. "inv" becomes "%inv%"; it is only used when
		// hasQuery is true.
		String namePattern = "%" + query + "%";
		// Arguments follow the order of the ? marks: the two MIME exclusions, the first branch's
		// name filter, then the three path patterns and the second branch's name filter, so each
		// copy of nameFilter gets its own namePattern.
		String[] selectionArgs = hasQuery ? new String[] {
				"image%", "video%", namePattern,
				"%data%", // Skip paths containing "data"
				"%/.%", // This to eliminate hidden files - omitting hidden files
				"%.%",  // Including only files with extensions
				namePattern
		} : new String[] {
				"image%", "video%",
				"%data%", // Skip paths containing "data"
				"%/.%", // This to eliminate hidden files - omitting hidden files
				"%.%"  // Including only files with extensions
		};
		// Newest first. Documents have no date taken, so their files' own date orders them.
		String sort = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC";
		return getMediaCursor(FILE_PROJECTION, selection, selectionArgs, sort);
	}
	
	
	
	/**
	 * True shows the empty-state text and hides the list; false does the reverse.
	 */
	public void refreshViews(boolean disableDocListView) {
		mNoDocumentView.setVisibility(disableDocListView ? View.VISIBLE : View.GONE);
		mListView.setVisibility(disableDocListView ? View.GONE : View.VISIBLE);
	}

	/**
	 * Tapping toggles selection: an already selected id is removed and the screen stays open,
	 * otherwise the file is added and the activity finishes with RESULT_OK. Directories are
	 * rejected with a toast before anything is stored.
	 */
	private void onItemClicked(View view, int position) {
		Cursor cursor = mDocumentAdapter.getCursor();
		cursor.moveToPosition(position);
		String path = cursor.getString(cursor.getColumnIndex(FILE_PROJECTION[2]));
		String mimeType = cursor.getString(cursor.getColumnIndex(FILE_PROJECTION[4]));
		long id = cursor.getLong(cursor.getColumnIndex(FILE_PROJECTION[0]));
		int mediaType = cursor.getInt(cursor.getColumnIndex(FILE_PROJECTION[1]));
		if (MediaUtils.SELECTED_ITEMS.containsKey(Long.valueOf(id))) {
			MediaUtils.SELECTED_ITEMS.remove(Long.valueOf(id));
		} else {
			File file = new File(path);
			if (file.isDirectory()) {
				Toast.makeText(this, R.string.lbl_not_valid_file, Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Ogg files reported as application/ogg are stored with an audio MIME type instead.
			if("application/ogg".equals(mimeType)){
				mimeType = "audio/ogg";
			}
			
			MediaUtils.SELECTED_ITEMS.put(id, new GalleryItem("", path, id, mediaType, mimeType));
			setResult(Activity.RESULT_OK);		
			finish();
		}		
	}
		
	/**
	 * Returns the file path in the result intent under EXTRA_FILE_PATH instead of going through
	 * SELECTED_ITEMS.
	 */
	private void sendFileAndFinish(String path) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_FILE_PATH, path);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Binds each cursor row to a document_item view; newView inflates and tints the badge once per
	 * created view, bindView fills the text each time a row is shown.
	 */
	class DocumentAdapter extends CursorAdapter {
		
		public DocumentAdapter(Context context, Cursor c) {
			super(context, c, 0);
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			View view = getLayoutInflater().inflate(R.layout.document_item, null);
			holder.mView = view.findViewById(R.id.ext_container);
			holder.mExtView = view.findViewById(R.id.ext_view);
			holder.mNameView = view.findViewById(R.id.name_view);
			holder.mSizeView = view.findViewById(R.id.size_view);
			
			Drawable drawable = AndroidUtil.getDrawable(R.drawable.attachment_file);
			DrawableUtil.setDrawableColor(drawable, AndroidUtil.getColor(R.color.insert_file_color));
			holder.mView.setBackground(drawable);
			
			view.setTag(holder);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();
			String path = cursor.getString(cursor.getColumnIndex(FILE_PROJECTION[2]));
			String ext = MediaUtils.getFileExtension(path);
			String name = cursor.getString(cursor.getColumnIndex(FILE_PROJECTION[3]));
			// Appends the extension to the display name when there is one.
			name = !TextUtils.isEmpty(ext) ? name + ext : name;
			
			// The badge drops the extension's first character and upper-cases the rest; an empty
			// extension stays empty.
			holder.mExtView.setText(Utils.toUpperCase(ext.length() > 0 ? ext.substring(1) : ext));
			
			holder.mNameView.setText(name);
			File file = new File(path);
			// Integer division by DIVIDER truncates to whole KB before formatting, e.g. 5,242,880
			// bytes gives 5120 KB, which getFileSize turns into 5 at the MB level; files under
			// 1024 bytes show 0 KB.
			holder.mSizeView.setText(getFileSize(file.length() / DIVIDER, SIZE_IN_KB));
		}
		
		class ViewHolder {
			View mView;
			TextView mExtView;
			TextView mNameView;
			TextView mSizeView;
		}
	}

	/**
	 * Divides by DIVIDER and moves up one unit until the value drops below 1024; the level passed
	 * to getSizeString is capped at SIZE_IN_TB.
	 */
	private String getFileSize(float size, int level) {
		if (size < DIVIDER) {
			return getSizeString(size, level >= SIZES.length ? SIZES.length - 1 : level);
		} else {
			return getFileSize(size / DIVIDER, level + 1);
		}
	}

	/**
	 * Formats the value with the resource string of its unit; any unknown level falls back to the
	 * TB string.
	 */
	private String getSizeString(float size, int level) {
		switch (level) {
			case SIZE_IN_KB:
				return AndroidUtil.getString(R.string.size_in_kb, size);
			case SIZE_IN_MB:
				return AndroidUtil.getString(R.string.size_in_mb, size);
			case SIZE_IN_GB:
				return AndroidUtil.getString(R.string.size_in_gb, size);
			case SIZE_IN_TB:
				return AndroidUtil.getString(R.string.size_in_tb, size);
			default:
				return AndroidUtil.getString(R.string.size_in_tb, size);
		}
	}
}
