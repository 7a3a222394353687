package cz.dorvezo.libsoftphone.callback;

import android.support.annotation.NonNull;

import cz.dorvezo.libsoftphone.event.AttachmentProgressInfo;

/**
 * Callback called when upload progress of content changes.
 */
public interface ContentUploadProgressCallback {
    /**
     * Called on each progress change. progressInfo is never null.
     */
    void onProgressUpdate(@NonNull AttachmentProgressInfo progressInfo);
}
