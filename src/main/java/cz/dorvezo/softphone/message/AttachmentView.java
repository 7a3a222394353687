/*
 * Shows the attachments of one message event, either as a graphic grid or as a single document,
 * with a download overlay, an upload-error label and a circular progress bar over them.
 * showAttachment lays these out and decides whether an incoming event still has content to fetch.
 * Tapping the download icon fetches the first attachment without content through Instance.Events
 * and registers this view for download progress. For outgoing events with unfinished attachments,
 * the view registers for upload progress instead. Both kinds of progress end in setProgress, which
 * shows a percentage and hides the bar once progress reaches the total.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Handle;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.callback.ContentProgressCallback;
import cz.dorvezo.libsoftphone.callback.ContentStatusCallback;
import cz.dorvezo.libsoftphone.callback.ContentUploadProgressCallback;
import cz.dorvezo.libsoftphone.event.AttachmentProgressInfo;
import cz.dorvezo.libsoftphone.event.AttachmentStatusInfo;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.util.MediaUtils;

public class AttachmentView extends RelativeLayout implements ContentProgressCallback, ContentUploadProgressCallback, ContentStatusCallback {
    /**
     * Read once when the class loads. It is the bar's size in graphic layouts and the amount
     * subtracted when centring the bar.
     */
    private static final int PROGRESS_SIZE = AndroidUtil.getDimension(R.dimen.attachment_progress_size);
    public GraphicAttachment mGraphicAttachment;
    public DocumentAttachmentView mDocumentAttachmentView;
    private ProgressBar mProgressBar;
    private View mDownloadOverlayView;
    private ImageView mDownloadView;
    private TextView mUploadErrorView;
    private ProgressTextView.OnDownloadStartListener mOnDownloadStartListener;
    private Handle mContentDownloadProgressCallbackHandle;
    private Handle mContentUploadProgressCallback;

    public AttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.attachment_view, this);

        mGraphicAttachment = findViewById(R.id.graphic_attachment);
        mDocumentAttachmentView = findViewById(R.id.document_attachment);
        mProgressBar = findViewById(R.id.circular_progress_bar);
        mDownloadOverlayView = findViewById(R.id.download_overlay);
        mDownloadView = findViewById(R.id.download_icon);
        mUploadErrorView = findViewById(R.id.upload_error);
    }

    /**
     * Lays out one event's attachments; id is passed on to the document and graphic views.
     */
    public void showAttachment(MessageEvent event, Bitmap bitmap, int id) {

        // Only incoming attachments are offered for download, and only outgoing ones are tracked
        // for upload.
        final boolean isIncoming = event.getDirection() == CallEvent.DIRECTION_INCOMING;

        // The same params object is edited for both layouts, so the centring rule and size are
        // reset here before the document branch may set its own values.
        RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) mProgressBar.getLayoutParams();
        progressParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
        progressParams.width = PROGRESS_SIZE;
        progressParams.height = PROGRESS_SIZE;

        int topMargin = 0;
        int leftMargin = 0;
        mGraphicAttachment.setVisibility(View.VISIBLE);
        mDocumentAttachmentView.setVisibility(View.GONE);
        mUploadErrorView.setVisibility(View.GONE);
        // The result depends on the first incoming attachment that has no content yet. Outgoing
        // events run past every attachment and never show the overlay.
        final boolean isDownload = canDownloadContent(event, 0, isIncoming);
        mDownloadOverlayView.setVisibility(isDownload ? View.VISIBLE : View.GONE);

        mDownloadView.setOnClickListener(v -> {
            onDownloadClicked(event);
        });

        uploadContentIfNeed(event, 0, isIncoming);

        checkUploadErrors(event);

        EventAttachment eventAttachment = event.getAttachmentAt(0);
        int attachmentCount = event.getAttachmentCount();

        // An event counts as a document only when it has at most one attachment and that
        // attachment is neither image nor video; two or more attachments always use the graphic
        // grid.
        boolean isDocumentType = attachmentCount <= 1 &&
                !eventAttachment.getContentType().startsWith("image/") &&
                !eventAttachment.getContentType().startsWith("video/");

        if (event.getAttachmentCount() == 1 && isDocumentType) {
            mGraphicAttachment.setVisibility(View.GONE);
            mDocumentAttachmentView.setVisibility(View.VISIBLE);

            mDocumentAttachmentView.showAttachment(eventAttachment, isIncoming, id);
            progressParams.width = progressParams.height = AndroidUtil.getDimension(R.dimen.attachment_doc_ext_size) * 2;
            progressParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            topMargin = 1;
        }
        // This runs for documents too, after the graphic view has been hidden.
        mGraphicAttachment.showAttachment(event, bitmap, id);

        if (!isDocumentType) {
            // Overlay size for a grid of THUMB_SIZE cells with ATTACHMENT_MARGIN gaps: two or more
            // attachments give two columns, and three or more give two rows. With margin 4, thumb
            // 100, bar 40 and two attachments, width is 3*4+2*100 = 212 and height is 2*4+100 =
            // 108. The bar then gets top margin (108-40)/2 = 34 and start margin (212-40)/2 = 86,
            // which centres it.
            int width = AttachmentConstant.ATTACHMENT_MARGIN * (attachmentCount > 1 ? 3 : 2)
                    + (AttachmentConstant.THUMB_SIZE * (attachmentCount > 1 ? 2 : 1));
            int height = AttachmentConstant.ATTACHMENT_MARGIN * (attachmentCount > 2 ? 3 : 2)
                    + (AttachmentConstant.THUMB_SIZE * (attachmentCount > 2 ? 2 : 1));
            adjustDimensions(width, height, true);
            topMargin = (AttachmentConstant.THUMB_SIZE * (attachmentCount > 2 ? 2 : 1)
                    + AttachmentConstant.ATTACHMENT_MARGIN * (attachmentCount > 2 ? 3 : 2) - PROGRESS_SIZE) / 2;
            leftMargin = (width - PROGRESS_SIZE) / 2;
        } else {
            // Audio documents offset the overlay by the padding dimension, and other documents by
            // the margin dimension.
            addTopMargin(MediaUtils.isAudioFile(eventAttachment.getContentType()) ?
                    AndroidUtil.getDimension(R.dimen.attach_doc_padding) :
                    AndroidUtil.getDimension(R.dimen.attach_doc_margin)
            );
        }
        // Margins of zero are not written, so any earlier value on the params stays. The document
        // case sets a top margin of 1 so that its margin is applied.
        if (topMargin > 0) {
            progressParams.topMargin = topMargin;
        }
        if (leftMargin > 0) {
            progressParams.setMarginStart(leftMargin);
        }
        mProgressBar.setLayoutParams(progressParams);
    }

    private void addTopMargin(int margin) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mDownloadOverlayView.getLayoutParams();
        params.topMargin = margin;
        mDownloadOverlayView.setLayoutParams(params);
    }

    /**
     * Square form: the width is used for both sides.
     */
    private void adjustDimensions(int width, boolean changeHeight) {
        adjustDimensions(width, width, changeHeight);
    }

    private void adjustDimensions(int width, int height, boolean changeHeight) {
        mDownloadOverlayView.getLayoutParams().width = width;
        if (changeHeight)
            mDownloadOverlayView.getLayoutParams().height = height;
    }

    /**
     * A positive width changes only the overlay's width and keeps its height. The document view
     * receives the width in every case, zero included.
     */
    public void adjustDocViewDimensions(int width) {
        if (width > 0)
            adjustDimensions(width, false);
        mDocumentAttachmentView.adjustDocViewDimensions(width);
    }

    //check downloading
    private boolean canDownloadContent(MessageEvent event, int id, boolean isIncoming) {
        // Walks the attachments from index id and asks the library only about the first incoming
        // one with no content; attachments after it are not checked.
        boolean isDownload = false;
        if (id < event.getAttachmentCount()) {
            EventAttachment attachment = event.getAttachmentAt(id);
            if (isIncoming && attachment.getContent() == null) {
                isDownload = canDownloadContent(event, attachment);
            } else {
                isDownload = canDownloadContent(event, id + 1, isIncoming);
            }
        }
        return isDownload;
    }

    private static boolean canDownloadContent(MessageEvent event, EventAttachment attachment) {
        return Instance.Events.canDownloadContent(event, attachment.getId(), false);
    }

    /**
     * Downloads only the first attachment that still lacks content. It registers for download
     * progress and shows the bar before sending the request, and passes this view as the callback.
     */
    private void downloadContent(MessageEvent event, int id) {
        if (id < event.getAttachmentCount()) {
            EventAttachment attachment = event.getAttachmentAt(id);
            if (attachment.getContent() == null) {
                mContentDownloadProgressCallbackHandle = Instance.Events.addContentDownloadProgressCallback(this);
                mProgressBar.setVisibility(View.VISIBLE);
                Instance.Events.downloadContent(event, attachment.getId(), this);
            } else {
                downloadContent(event, id + 1);
            }
        }
    }

    /**
     * The overlay is hidden before the request starts, and the start listener then receives the
     * event id.
     */
    private void onDownloadClicked(MessageEvent event) {
        mDownloadOverlayView.setVisibility(View.GONE);
        downloadContent(event, 0);
        if (mOnDownloadStartListener != null) {
            mOnDownloadStartListener.onDownloadStart(event.getEventId());
        }
    }

    public void setOnDownloadStartListener(ProgressTextView.OnDownloadStartListener onDownloadStartListener) {
        mOnDownloadStartListener = onDownloadStartListener;
    }

    /**
     * For outgoing events, registers for upload progress once, at the first attachment whose
     * status is not done. Incoming events register nothing.
     */
    private void uploadContentIfNeed(MessageEvent event, int id, boolean isIncoming) {
        if (id < event.getAttachmentCount()) {
            EventAttachment attachment = event.getAttachmentAt(id);
            if (isIncoming || attachment.getStatus() == EventAttachment.STATUS_DONE) {
                uploadContentIfNeed(event, id + 1, isIncoming);
            } else {
                mContentUploadProgressCallback = Instance.Events.addContentUploadProgressCallback(this);
            }
        }
    }

    /**
     * Only an event result of 4 is inspected. The first attachment with a non-empty
     * x-uploader-response-code attribute supplies the code. Only "413" shows the message; other
     * codes leave the label as showAttachment set it.
     */
    private void checkUploadErrors(MessageEvent event) {
        // retrieve the error code in attachment attribute
        if (event.getResult() == 4) {
            String errorCode = null;
            for (int id = 0; id < event.getAttachmentCount(); id++) {
                EventAttachment attachment = event.getAttachmentAt(id);
                // get errorCode in the attribute.
                errorCode = attachment.getAttribute("x-uploader-response-code");
                if (!TextUtils.isEmpty(errorCode)) {
                    break;
                }
            }
            if (!TextUtils.isEmpty(errorCode)) {
                if (errorCode.equals("413")) {
                    mUploadErrorView.setVisibility(View.VISIBLE);
                    mUploadErrorView.setText(R.string.upload_error_413);
                }
            } else {
                mUploadErrorView.setVisibility(View.GONE);
            }

        } else
            mUploadErrorView.setVisibility(View.GONE);
    }

    /**
     * A status report marked available shows the progress bar; other reports change nothing.
     */
    @Override
    public void onContentStatus(@NonNull AttachmentStatusInfo info) {
        if (info.available)
            mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Upload progress is routed into the download handler, so both share one bar.
     */
    @Override
    public void onProgressUpdate(@NonNull AttachmentProgressInfo info) {
        onContentProgress(info);
    }

    @Override
    public void onContentProgress(@NonNull AttachmentProgressInfo info) {
        setProgress(info.total, info.progress);
    }

    /**
     * Shows a percentage until progress reaches total, then hides the bar. The multiplication is
     * done in long before the cast, for example total 2000 and progress 500 give 500*100/2000 =
     * 25. With total and progress both 0, the bar is hidden without dividing.
     */
    private void setProgress(long total, long progress) {
        if (progress < total) {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setProgress((int) (progress * 100 / total));
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
