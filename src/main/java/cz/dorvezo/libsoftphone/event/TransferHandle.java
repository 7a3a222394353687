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
    private boolean mAutoCancel;

    /**
     * Call it on the main thread only.
     */
    public final void setAutoCancel(boolean autoCancel) {
        mAutoCancel = autoCancel;
    }

    public final boolean isAutoCancel() {
        return mAutoCancel;
    }
}
