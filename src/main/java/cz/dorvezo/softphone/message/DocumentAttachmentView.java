/*
 * Shows a message attachment either as an audio player or as a document card with an extension
 * badge and file name. showAttachment picks the mode from the content type, and adjustVisibility
 * hides whichever set of views is not used. The layout-parameter methods cast to
 * FrameLayout.LayoutParams, so the view must sit in a FrameLayout and already have layout
 * parameters before they are called.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.PlaybackControlsView;

public class DocumentAttachmentView extends LinearLayout {
	
	private View mExtContainer;
	private TextView mExtView;
	private TextView mDocNameView;
	private PlaybackControlsView mPlaybackControlsView;

    /**
     * Padding and margin for the document card, read once from dimension resources.
     */
    private int mPadding;
    private int mMargin;

	public DocumentAttachmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.document_attachment, this);
		
		mExtContainer = findViewById(R.id.ext_container);
		mExtView = findViewById(R.id.ext_view);
		mDocNameView = findViewById(R.id.doc_name);
		mPlaybackControlsView = findViewById(R.id.recording_playback_controls);

        mPadding = AndroidUtil.getDimension(R.dimen.attach_doc_padding);
        mMargin = AndroidUtil.getDimension(R.dimen.attach_doc_margin);
	}
	
	public void showAttachment(EventAttachment body, boolean isDoc, int color) {
		// Attachments without content are left as they are.
		if(body.getContent() == null) return;
		
		if(MediaUtils.isAudioFile(body.getContentType())) {
			// Audio that is not a document is always loaded for playback; audio sent as a document
			// only once it has been downloaded.
			boolean download = !isDoc || (isDoc && MediaUtils.isDownloaded(body));
			
			adjustVisibility(true);
			mPlaybackControlsView.setRecording(body.getContent(), download);
			mPlaybackControlsView.setPlayerProgress();
			mPlaybackControlsView.setViewColor(color);
		} else {
			adjustVisibility(false);
			adjustDocContainer(mPadding, mMargin);

			Drawable drawable = AndroidUtil.getDrawable(R.drawable.attachment_file);
			DrawableUtil.setDrawableColor(drawable, AndroidUtil.getColor(R.color.insert_file_color));
			mExtContainer.setBackground(drawable);
			
            setBackground(AndroidUtil.getDrawable(R.drawable.document_item_bg));
			

			String path = body.getContent().getAbsolutePath();
			String ext = MediaUtils.getFileExtension(path);
			// The name shown is the part after the last slash, or the whole path when there is
			// none.
			int index = path.lastIndexOf("/");
			String name = index >= 0? path.substring(index + 1, path.length()) : path;
			mExtView.setText(Utils.toUpperCase(ext.length() > 0 ? ext.substring(1) : ext));
			mDocNameView.setText(name);
		}		
	}
	
	/**
	 * Recording mode shows only the playback controls; document mode shows only the name and
	 * badge.
	 */
	private void adjustVisibility(boolean isRecording) {
		mDocNameView.setVisibility(isRecording ? View.GONE: View.VISIBLE);
		mExtContainer.setVisibility(isRecording ? View.GONE: View.VISIBLE);
		mPlaybackControlsView.setVisibility(isRecording ? View.VISIBLE : View.GONE);
	}
	
	private void adjustDocContainer(int padding, int margin) {
		setPadding(padding, padding, padding, padding);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		params.setMargins(margin, margin, margin, margin);
	}
	
	public void adjustDocViewDimensions(int maxRecordingWidth) {	
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		// Subtracts the margin on both sides, e.g. 400 with a margin of 8 gives a width of 384.
		params.width = maxRecordingWidth - mMargin * 2;
		setLayoutParams(params);	
	}

}
