/*
 * Downloads a cloud id's theme zip through Instance.Cloud and relays the transfer's events to up
 * to three listeners the caller sets: progress, completion and certificate failure. Any listener
 * left null is skipped. Only one transfer handle is kept in mTransfer. Starting a download cancels
 * the previous transfer, and the handle is cleared when a transfer completes or fails certificate
 * verification. Certificate exceptions the user accepts are passed to Instance.Cloud, so a later
 * download of the same theme can get past that certificate.
 */
package cz.dorvezo.cloudsoftphone;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import cz.dorvezo.ali.Handle;
import cz.dorvezo.ali.Pointer;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.libsoftphone.Instance;

public class ThemeDownloader extends Pointer implements Certificate.CertificateExceptionListener
{
    public interface ProgressCallback
    {
        /**
         * Receives whole percentages from 0 to 100.
         */
        void onDownloadProgress(@IntRange(from = 0, to = 100) int percentage);
    }
    public interface CompletionCallback
    {
        void onDownloadComplete(boolean success);
    }
    @SuppressWarnings("FieldCanBeLocal")
    protected ProgressCallback mProgressCallback;
    protected CompletionCallback mCompletionCallback;
    protected Certificate.VerificationFailedListener mCertificateListener;

    public void setCompletionCallback(CompletionCallback completionCallback)
    {
        mCompletionCallback = completionCallback;
    }

    public void setProgressCallback(ProgressCallback progressCallback)
    {
        mProgressCallback = progressCallback;
    }

    public void setCertificateListener(Certificate.VerificationFailedListener certificateListener)
    {
        mCertificateListener = certificateListener;
    }

    public ThemeDownloader()
    {
        construct();
    }

    /**
     * The transfer under way, null when there is none.
     */
    private Handle mTransfer;

    private void construct()
    {
        mTransfer = null;
    }

    @Override
    public void addCertificateException(@NonNull String certificate, @NonNull String validationError)
    {
        Instance.Cloud.addCertificateException(certificate);
    }

    /**
     * Downloads the theme of the cloud id to {@link CloudphoneContext#getDownloadedThemeZip()}.
     */
    public void downloadTheme(@NonNull String cloudId, int webPortalType)
    {
        // Stops any earlier transfer first, so its handle is not overwritten while it is still
        // running.
        cancel();
        // The file is saved under the name "theme.zip" at the path CloudphoneContext gives for the
        // downloaded theme.
        mTransfer = Instance.Cloud.download(cloudId, "theme.zip", CloudphoneContext.getDownloadedThemeZip(), new Instance.Cloud.Transfer()
        {
            @Override
            public void onProgress(int percentage)
            {
                onDownloadProgress(percentage);
            }

            @Override
            public void onComplete(boolean success)
            {
                // The handle is cleared before the callback runs, so a callback that calls
                // cancel() or downloadTheme() never cancels a transfer that has already ended.
                mTransfer = null;
                onDownloadComplete(success);
            }

            @Override
            public void onCertificateVerificationFailed(@NonNull String certificate, @NonNull String validationError)
            {
                mTransfer = null;
                ThemeDownloader.this.onCertificateVerificationFailed(certificate, validationError);
            }
        });
    }

    /**
     * Does nothing when there is no transfer, and leaves mTransfer null either way.
     */
    public void cancel()
    {
        if (mTransfer != null)
            Instance.Cloud.cancel(mTransfer);
        mTransfer = null;
    }

    private void onDownloadComplete(boolean success)
    {
        if (mCompletionCallback != null)
        {
            mCompletionCallback.onDownloadComplete(success);
        }
    }

    private void onDownloadProgress(int progress)
    {
        if (mProgressCallback != null)
        {
            mProgressCallback.onDownloadProgress(progress);
        }
    }

    /**
     * Passes itself as the exception listener, so the receiver can call addCertificateException on
     * this downloader.
     */
    public void onCertificateVerificationFailed(@NonNull String certificate, @NonNull String validationError)
    {
        if (mCertificateListener != null)
            mCertificateListener.onCertificateVerificationFailed(this, certificate, validationError);
    }
}
