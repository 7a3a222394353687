/*
 * Base screen for browsing device images and videos: it sets up a toolbar with a confirm item and
 * loads grid thumbnails off the main thread. A caller passes a ViewHolder and id to
 * sendFetchImageBitmapMessage. A cached PreviewItem with a bitmap is applied at once. Otherwise an
 * ImageBitmapFetcher on a three-thread pool builds the item with getPreviewItem, stores it in the
 * cache and posts a message to the static handler, which applies it on the main thread if the
 * holder still shows that id. The handler outlives activity instances and reaches the current one
 * through a weak reference refreshed in onCreate and onResume.
 */
package cz.dorvezo.softphone.message;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.message.data.PreviewItem;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.SoftLruCache;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.ViewUtil;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.NonNull;

public class MediaBaseActivity extends Activity implements Application.OnFlushCache
{
	/**
	 * Previews keyed by the id given to sendFetchImageBitmapMessage; workers write it and the
	 * handler reads it, both while holding its lock, and onFlushCache empties it.
	 */
	private final SoftLruCache<String, PreviewItem> mGalleryItemCache = new SoftLruCache<>(20);
	/**
	 * Static so that messages queued for a destroyed instance still reach a handler; instance()
	 * and onResume point it at the live activity.
	 */
	private static FetchImageBitmapHandler sHandler;
	private static final int FETCH_IMAGE_BITMAP_MSG = 1;
	/**
	 * Created on the first cache miss rather than in onCreate, and shut down in onDestroy.
	 */
	private ExecutorService mImageBitmapFetchThreadPool;
	protected Cursor mCursor;
	private Toolbar mToolbar;
	private MenuItem mMenuDone;
	/**
	 * Read each time the menu is built; changed only through showToolbarMenu.
	 */
	private boolean mShowToolbarMenu;
	@Override
	protected void onCreate( @Nullable Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Handler() binds to the calling thread's Looper, so the first instance, made here on the
		// main thread, delivers fetch results there.
		sHandler = FetchImageBitmapHandler.instance( this );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if( sHandler.mActivity != null && sHandler.mActivity.get() != this )
		{
			//We are recreating the activity so we need to update the reference
			sHandler.setActivity( new WeakReference<>( this ) );
		}
	}

	@Override
	public void setContentView( int layoutResID )
	{
		super.setContentView( layoutResID );
		// The layout must contain a view with id toolbar; it becomes the action bar, so
		// setToolbarTitle works once this has run.
		mToolbar = findViewById( R.id.toolbar );
		setSupportActionBar( mToolbar );
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		getMenuInflater().inflate( R.menu.gallery_menu, menu );
		mMenuDone = menu.findItem( R.id.menu_ok );
		mMenuDone.setTitle( getMenuTitle() );
		// Visibility is read from the flag on every rebuild, which is why showToolbarMenu
		// invalidates the menu.
		mMenuDone.setVisible( mShowToolbarMenu );
		ViewUtil.API.applyFontToMenu( menu, false );
		return true;
	}

	@Override
	@MainThread
	public boolean onOptionsItemSelected( @NonNull MenuItem item)
	{
		if( item.getItemId() == android.R.id.home )
		{
			// The up arrow goes through finishIfEmpty, so a subclass can change what leaving does.
			finishIfEmpty();
			return true;
		}

		return super.onOptionsItemSelected( item );
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		closeCursor();
		if( mImageBitmapFetchThreadPool != null )
		{
			Utils.shutdownThreadPool( mImageBitmapFetchThreadPool );
		}
	}

	protected void closeCursor()
	{
		if( mCursor != null && !mCursor.isClosed() )
		{
			mCursor.close();
		}
	}

	/**
	 * Payload of FETCH_IMAGE_BITMAP_MSG: the holder the fetch started for and the id it fetched,
	 * so the handler can tell whether the holder was reused.
	 */
	private static class MessageData
	{
		ViewHolder mHolder;
		String mId;
	}

	protected void sendFetchImageBitmapMessage( final ViewHolder holder, final String id, final int mediaType, final boolean isAlbum )
	{
		PreviewItem item;
		item = mGalleryItemCache.get( id );
		// An entry without a bitmap counts as a miss and is fetched again.
		if( item != null && item.getBitmap() != null )
		{
			updateHolder( holder, item );
		}
		else
		{
			// Locking the activity stops two callers from each creating a pool.
			synchronized( this )
			{
				if( mImageBitmapFetchThreadPool == null ) mImageBitmapFetchThreadPool = Executors.newFixedThreadPool(3);
				mImageBitmapFetchThreadPool.execute(
						new ImageBitmapFetcher( holder, id, mediaType, isAlbum ) );
			}
		}
	}

	private void updateHolder( ViewHolder holder, PreviewItem item )
	{
		holder.mPreview.setThumbnailView( item.getBitmap() );
		// Items built on the isAlbum path carry count 0, so the text reads "0".
		holder.mPreview.setCountText( String.valueOf( item.getCount()  ));
		holder.mIsCorrupted = item.isCorrupted();
	}

	private class ImageBitmapFetcher implements Runnable
	{
		@NonNull private ViewHolder mViewHolder;
		@NonNull private String mId;
		private int mMediaType;
		private boolean mIsAlbum;

		public ImageBitmapFetcher (@NonNull ViewHolder viewHolder,
								   @NonNull String id,
								   int mediaType,
								   boolean isAlbum )
		{
			mViewHolder = viewHolder;
			mId = id;
			mMediaType = mediaType;
			mIsAlbum = isAlbum;
		}

		@Override
		public void run()
		{
			if( isFinishing() )
			{
				return;
			}
			// Thread.interrupted also clears the flag; it is checked before the query and again
			// before posting, so an interrupted task stops without touching the view.
			if( Thread.interrupted() )
			{
				return;
			}
			PreviewItem item = getPreviewItem(  mId, mMediaType, mIsAlbum, mViewHolder.mOrientation);
			// A null item, as from an empty album, is neither cached nor posted, so the holder
			// keeps what it showed.
			if (item == null || item.getBitmap() == null) return;
			synchronized( mGalleryItemCache )
			{
				mGalleryItemCache.put( mId, item );
			}
			if( Thread.interrupted() )
			{
				return;
			}
			MessageData obj = new MessageData();
			obj.mHolder = mViewHolder;
			obj.mId = mId;
			Message msg = new Message();
			msg.what = FETCH_IMAGE_BITMAP_MSG;
			msg.obj = obj;
			// The holder is changed only on the main thread, in handleMessage.
			sHandler.sendMessage( msg );
		}
	}

	private static class FetchImageBitmapHandler extends Handler
	{
		private static FetchImageBitmapHandler sInstance;
		/**
		 * Weak, so a destroyed activity can be collected while the static handler lives on.
		 */
		private WeakReference<MediaBaseActivity> mActivity;

		public void setActivity( WeakReference<MediaBaseActivity> activity )
		{
			mActivity = activity;
		}

		@NonNull
		public static FetchImageBitmapHandler instance(@NonNull MediaBaseActivity activity)
		{
			if( sInstance == null )
			{
				sInstance = new FetchImageBitmapHandler();
			}
			// Each call points the shared handler at the newest activity.
			sInstance.setActivity( new WeakReference<MediaBaseActivity>( activity ) );
			return sInstance;
		}

		@Override
		public void handleMessage(@NonNull Message msg)
		{
			MediaBaseActivity activity = mActivity.get();
			if( activity == null )
			{
				return;
			}

			// Results arriving after finish are dropped, though they stay in the cache.
			if( activity.isFinishing() )
			{
				return;
			}

			if( msg.what == FETCH_IMAGE_BITMAP_MSG )
			{
				MessageData msgData = (MessageData) msg.obj;
				ViewHolder holder = msgData.mHolder;
				String id = msgData.mId;
				if( holder == null || id == null)
				{
					return;
				}

				synchronized( activity.mGalleryItemCache )
				{
					// Avoid updating view if no data is available in the cache or
					// the view has already been recycled.
					PreviewItem item = activity.mGalleryItemCache.get( id );
					if( item != null && holder.mId.equals( id ) )
					{
						activity.updateHolder( holder, item );
					}
				}
			}
		}
	}

	@Override
	public void onFlushCache()
	{
		// Called through Application.OnFlushCache; later requests fetch again.
		mGalleryItemCache.clear( false );
	}

	/**
	 * When isAlbum is false, id is a bucket display name: the newest row supplies the thumbnail,
	 * type and orientation, and count is the number of rows. Otherwise id must be a numeric file
	 * id, and count stays 0. An album with no rows gives null.
	 */
	@Nullable
	private PreviewItem getPreviewItem( String id, int mediaType,boolean isAlbum, int orientation )
	{
		long fileId;
		int dim;
		int count = 0;
		if( !isAlbum )
		{
			Cursor tempCursor = getAlbumCursor( id );
			try
			{
				// An album whose media went before this fetch has no rows, and so no preview.
				if( !tempCursor.moveToFirst() )
				{
					return null;
				}
				count = tempCursor.getCount();
				// Columns are found through BUCKET_PROJECTION positions 0, 1 and 4. The first row
				// is the newest by date taken, and its type and orientation replace the arguments.
				fileId = tempCursor.getLong( tempCursor.getColumnIndex( BUCKET_PROJECTION[ 0 ] ) );
				mediaType = tempCursor.getInt( tempCursor.getColumnIndex( BUCKET_PROJECTION[ 1 ] ) );
				orientation = tempCursor.getInt( tempCursor.getColumnIndex( BUCKET_PROJECTION[ 4 ] ) );
				dim = GALLERY_ITEM_DIM;
			}
			finally
			{
				tempCursor.close();
			}
		}
		else
		{
			fileId = Long.parseLong( id );
			dim = ALBUM_ITEM_DIM;
		}

		// Decided after the album row may have replaced mediaType, so the error icon matches the
		// newest file.
		boolean isImage = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
		boolean isCorrupted = false;
		Bitmap bitmap = MediaUtils.getThumbnail( fileId, mediaType, dim );
		bitmap = MediaUtils.rotate( bitmap, orientation );
		// A null from either the thumbnail or the rotation marks the item corrupted; updateHolder
		// copies that flag to the holder.
		if( bitmap == null )
		{
			isCorrupted = true;
			bitmap = MediaUtils.getErrorIcon(
					isImage ? R.drawable.attachment_gallery : R.drawable.ic_gallery_vid, dim );
		}
		return new PreviewItem( bitmap, count, isCorrupted );
	}

	private static final int PREFETCH_SIZE = 10;
	static protected int GALLERY_MARGIN = Units.dp( 4.0f );
	public static final String[] GALLERY_PROJECTION = new String[] {
			MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
			MediaStore.Files.FileColumns.BUCKET_ID,
			MediaStore.Files.FileColumns._ID,
	};
	/**
	 * getPreviewItem reads positions 0, 1 and 4, so reordering this array changes what it reads.
	 */
	public static final String[] BUCKET_PROJECTION = new String[] {
			MediaStore.Files.FileColumns._ID,
			MediaStore.Files.FileColumns.MEDIA_TYPE,
			MediaStore.Files.FileColumns.DATA,
			MediaStore.Files.FileColumns.MIME_TYPE,
			MediaStore.Files.FileColumns.ORIENTATION
	};

	public static final String[] FILE_PROJECTION = new String[] {
			MediaStore.Files.FileColumns._ID,
			MediaStore.Files.FileColumns.MEDIA_TYPE,
			MediaStore.Files.FileColumns.DATA,
			MediaStore.Files.FileColumns.TITLE,
			MediaStore.Files.FileColumns.MIME_TYPE
	};

	public static final String BUCKET_SELECTION = ") "
			+ "GROUP BY 1,(1";
	public static final String BUCKET_SORT_ORDER = MediaStore.Files.FileColumns.DATE_TAKEN + " DESC";
	public static final String WHERE_BUCKET_NAME =
			MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME + "=?";
	public static final String IMAGE_SELECTION = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
			+ MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
	public static final String VIDEO_SELECTION = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
			+ MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
	public static final String FILE_SELECTION =
			MediaStore.Files.FileColumns.MEDIA_TYPE + "!=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " AND "
					+ MediaStore.Files.FileColumns.MEDIA_TYPE + "!=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
	public static final String MIME_TYPE_NOT_NULL = MediaStore.Files.FileColumns.MIME_TYPE + " IS NOT NULL";
	public static final String MIME_TYPE_NULL = MediaStore.Files.FileColumns.MIME_TYPE + " IS NULL";
	public static final String MIME_TYPE_NOT_LIKE = MediaStore.Files.FileColumns.MIME_TYPE + " NOT LIKE ?";
	/**
	 * Example: a 1080-pixel screen with a 10-pixel margin gives (1080 - 10) / 2 = 535 here and
	 * (1080 - 30) / 4 = 262 below, since integer division drops the half.
	 */
	public static final int GALLERY_ITEM_DIM = ( ( AndroidUtil.getScreenWidth() - GALLERY_MARGIN ) / 2 );
	public static final int ALBUM_ITEM_DIM = ( ( AndroidUtil.getScreenWidth() - ( GALLERY_MARGIN * 3 ) ) / 4 );


	protected Cursor getAlbumCursor(String id)
	{
		// AND binds tighter than OR, so this matches images (type 1) or videos (type 3) whose
		// bucket name equals id, which is bound twice; rows come newest first.
		return getMediaCursor(
				BUCKET_PROJECTION,
				"media_type=1 AND bucket_display_name=? OR media_type=3 AND bucket_display_name=?",
				new String[] { id, id },
				BUCKET_SORT_ORDER
		);
	}

	protected Cursor getMediaCursor( String[] projection, String where, String[] whereArgs, String sortOrder)
	{
		// Queries the Files table of the external volume, which holds every media type.
		return getContentResolver().query( MediaStore.Files.getContentUri( "external" ), projection, where, whereArgs, sortOrder );
	}

	protected void setToolbarTitle( String title )
	{
		getSupportActionBar().setTitle( title );
	}

	protected void showToolbarMenu( boolean show )
	{
		// The flag must be set before invalidating, because the rebuilt menu reads it.
		mShowToolbarMenu = show;
		invalidateOptionsMenu();
	}

	protected void finishIfEmpty(){
		finish();
	}

	protected int getMenuTitle()
	{
		return R.string.ok;
	}

	/**
	 * mId names the item the view currently shows and is checked against each delivered result;
	 * mOrientation is used only on the isAlbum path, because the other path reads it from the row.
	 */
	class ViewHolder
	{
		GalleryPreview mPreview;
		boolean mIsCorrupted;
		String mId;
		int mOrientation;
	}

	protected void removeCacheForId( String id )
	{
		// Drops one preview so the next request for that id is fetched again.
		mGalleryItemCache.remove( id );
	}
}
