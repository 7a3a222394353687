/*
 * Draws up to four attachment thumbnails of a message into slots tagged thumb1 to thumb4. When
 * there are more, it adds an overlay with a "+N" count. showAttachment hides every slot first,
 * then fills one per attachment, showing row2 only for three or more. Images and videos come from
 * a network preview or a local thumbnail, with a tinted placeholder when neither is available.
 * Other types get a document drawable, built with a Paint and Rect that are reused across calls.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.graphics.drawable.ContactDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.MediaUtils;

public class GraphicAttachment extends RelativeLayout {
    /**
     * Allocated once and passed to every document drawable call instead of being created per
     * thumbnail.
     */
    private Paint mPaint;
    private Rect mRect;

    public GraphicAttachment(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.graphic_attachment, this);
        mPaint = new Paint();
        mRect = new Rect();
    }

    public void showAttachment(MessageEvent currentItem, final Bitmap iconDrawable, final int stroke) {
        final boolean isIncoming = currentItem.getDirection() == CallEvent.DIRECTION_INCOMING;
        // Every slot is hidden first so thumbnails from an earlier call with more attachments do
        // not stay visible.
        for (int i = 1; i <= 4; i++) {
            findViewWithTag("thumb" + i).setVisibility(View.GONE);
        }
        findViewById(R.id.thumb_overlay).setVisibility(View.GONE);
        findViewById(R.id.thumb_count).setVisibility(View.GONE);
        int count = currentItem.getAttachmentCount();
        // Stops after the fourth slot. With 6 attachments, slots 1 to 4 are filled and the loop
        // breaks at i == 4. With 0, nothing is drawn.
        for (int i = 1; i <= count; i++) {
            final EventAttachment attachment = currentItem.getAttachmentAt(i - 1);
            ImageView imageView = (ImageView) findViewWithTag("thumb" + i);
            Drawable drawable = getThumbDrawable(attachment, iconDrawable, isIncoming, 1);
            updateView(imageView, drawable, 1);
            if (i == 4) {
                break;
            }
        }
        findViewById(R.id.row2).setVisibility(count > 2 ? View.VISIBLE : View.GONE);
        // With 6 attachments the count text is thumb_count formatted with 2.
        if (count > 4) {
            findViewById(R.id.thumb_overlay).setVisibility(View.VISIBLE);
            TextView countView = findViewById(R.id.thumb_count);
            countView.setVisibility(View.VISIBLE);
            countView.setText(AndroidUtil.getString(R.string.thumb_count, count - 4));
        }
    }

    /**
     * scale is passed to the network preview and the document drawable and multiplies the slot
     * size. Every call shown passes 1.
     */
    private Drawable getThumbDrawable(EventAttachment attachment, Bitmap videoIcon, boolean isIncoming, int scale) {
        if (attachment.getContentType().startsWith("image/") || attachment.getContentType().startsWith("video/")) {
            final Bitmap cachedBitmap;
            // incoming attachments that are not downloaded yet show the network preview
            if (isIncoming && !MediaUtils.isDownloaded(attachment)) {
                cachedBitmap = MediaUtils.getNetworkThumbPreview(attachment.getNetworkThumbnail(), scale);
            } else {
                // otherwise generate a preview from the local file
                cachedBitmap = MediaUtils.generateLocalThumb(attachment);
            }
            // A null bitmap from either source falls back to the placeholder overload.
            if (cachedBitmap != null) {
                if (attachment.getContentType().startsWith("video/")) {
                    // Videos get the supplied icon merged on top of the thumbnail.
                    return new BitmapDrawable(getContext().getResources(), DrawableUtil.mergeOverlayImage(cachedBitmap, videoIcon));
                }
                return new BitmapDrawable(getContext().getResources(), cachedBitmap);
            } else {
                return getThumbDrawable(attachment.getContentType().startsWith("image/"));
            }
        } else {
            // Audio files get an extra top margin from audio_btn_top_margin; other documents use
            // 0.
            int topMargin = MediaUtils.isAudioFile(attachment.getContentType()) ? AndroidUtil.getDimension(R.dimen.audio_btn_top_margin) : 0;
            return MediaUtils.getDocumentDrawable(attachment.getContent().getAbsolutePath(), mPaint, mRect, scale, topMargin);
        }
    }

    /**
     * Builds the placeholder: a camera icon for images, otherwise a videocam icon, tinted light
     * gray and framed at THUMB_SIZE.
     */
    private Drawable getThumbDrawable(boolean isImage) {
        Drawable drawable = AndroidUtil.getDrawable(isImage ? R.drawable.attachment_camera : R.drawable.ic_videocam_24dp);
        DrawableCompat.setTint(drawable, Color.LTGRAY);
        Bitmap framed = DrawableUtil.getDefaultPreview(ContactDrawable.drawableToBitmap(drawable), AttachmentConstant.THUMB_SIZE);
        return new BitmapDrawable(getContext().getResources(), framed);
    }

    private void updateView(ImageView thumb, Drawable drawable, int scale) {
        thumb.setImageDrawable(drawable);
        thumb.setVisibility(View.VISIBLE);
        adjustDimensions(thumb, scale);
    }

    private void adjustDimensions(ImageView thumb, int scale) {
        // With scale 1 both sides equal THUMB_SIZE. The params object is changed in place.
        int size = AttachmentConstant.THUMB_SIZE * scale;
        thumb.getLayoutParams().width = size;
        thumb.getLayoutParams().height = size;
    }
}
