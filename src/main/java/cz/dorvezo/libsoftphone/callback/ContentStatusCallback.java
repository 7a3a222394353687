package cz.dorvezo.libsoftphone.callback;

import android.support.annotation.NonNull;

import cz.dorvezo.libsoftphone.event.AttachmentStatusInfo;

/**
 * Told whether requested content can be had.
 */
public interface ContentStatusCallback
{
	void onContentStatus(@NonNull AttachmentStatusInfo info);
}
