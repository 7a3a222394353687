/*
 * Compound FrameLayout that inflates a thumbnail cell and switches between two modes through the
 * viewType styled attribute. Gallery mode shows the name and count labels. Album mode instead
 * allows the video marker and the selection overlay. Callers fill in the cell through the setters
 * after construction.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;

public class GalleryPreview extends FrameLayout {
    private static final int TYPE_GALLERY = 0;
    private static final int TYPE_ALBUM = 1;

    private View mSelectedOverlayView;
    private View mContainerView;
    private TextView mNameView;
    private TextView mCountView;
    private int mTypePreview;
    private ImageView mThumbnailView;
    private ImageView mMediaTypeView;

    public GalleryPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.gallery_item_preview, this);
        mThumbnailView = findViewById(R.id.thumbnail_view);
        mSelectedOverlayView = findViewById(R.id.selected_overlay_view);
        mNameView = findViewById(R.id.name_view);
        mCountView = findViewById(R.id.count_view);
        mContainerView = findViewById(R.id.item_container);
        mMediaTypeView = findViewById(R.id.media_type);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.GalleryPreview);
        // A missing viewType attribute defaults to gallery mode.
        mTypePreview = a.getInt(R.styleable.GalleryPreview_viewType, TYPE_GALLERY);
        mNameView.setVisibility(mTypePreview == TYPE_GALLERY ? VISIBLE : GONE);
        mCountView.setVisibility(mTypePreview == TYPE_GALLERY ? VISIBLE : GONE);
        // In album mode the media-type icon starts visible until setMediaType is called.
        mMediaTypeView.setVisibility(mTypePreview == TYPE_GALLERY ? GONE : VISIBLE);
        // The TypedArray must be returned to the pool after reading.
        a.recycle();
    }

    public void setContainerDimessions(int sizePx) {
        // Changes the existing layout params in place, giving width and height the same pixel
        // size.
        FrameLayout.LayoutParams lp = (LayoutParams) mContainerView.getLayoutParams();
        lp.width = sizePx;
        lp.height = sizePx;
    }

    public void setMediaType(boolean isVideo) {
        // The icon shows only for a video in album mode. In gallery mode it stays hidden whatever
        // isVideo is.
        mMediaTypeView.setVisibility(isVideo && mTypePreview == TYPE_ALBUM ? VISIBLE : GONE);
    }

    public void setOverlay(boolean show) {
        // setOverlay(true) on a gallery-mode preview still leaves the overlay GONE.
        mSelectedOverlayView.setVisibility(show && mTypePreview == TYPE_ALBUM ? VISIBLE : GONE);
    }

    public void setThumbnailView(Bitmap bitmap) {
        mThumbnailView.setImageBitmap(bitmap);
    }

    public void setNameText(String name) {
        mNameView.setText(name);
    }

    public void setCountText(String text) {
        mCountView.setText(text);
    }
}
