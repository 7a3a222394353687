package cz.dorvezo.libsoftphone.event;

import android.support.annotation.MainThread;

import cz.dorvezo.ali.Handle;

/**
 * Handle to a transfer, with a switchable auto-cancel flag.
 */
@MainThread
public final class TransferHandle extends Handle {
    /**
     * Private, with no Java factory in this class.
     */
    private TransferHandle(Void marker) {
        super(marker);
    }
    /**
     * The flag lives natively. Call it on the main thread only.
     */
    public final native void setAutoCancel(boolean canceled);
    public final native boolean isAutoCancel();
}
