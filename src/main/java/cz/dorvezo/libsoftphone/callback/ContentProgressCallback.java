package cz.dorvezo.libsoftphone.callback;

import android.support.annotation.NonNull;

import cz.dorvezo.libsoftphone.event.AttachmentProgressInfo;

/**
 * Told how a transfer of content goes.
 */
public interface ContentProgressCallback
{
	void onContentProgress(@NonNull AttachmentProgressInfo info);
}
