package cz.dorvezo.cloudsoftphone;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import cz.dorvezo.ali.Pointer;

/**
 * Java side of a native downloader. Each forwarder below does nothing while its callback is unset.
 */
public class ThemeDownloader extends Pointer implements Certificate.CertificateExceptionListener
{
    public interface ProgressCallback
    {
        /**
         * Values run from 0 to 100.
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
        // Native state is set up here, when the object is built.
        construct();
    }

    private native void construct();

    @Override
    public native void addCertificateException(@NonNull String certificate, @NonNull String validationError);

    public native void downloadTheme(@NonNull String cloudId, int webPortalType);

    public native void cancel();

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
     * Passes itself as the listener, so the receiver can add a certificate exception to this same
     * downloader.
     */
    public void onCertificateVerificationFailed(@NonNull String certificate, @NonNull String validationError)
    {
        if (mCertificateListener != null)
            mCertificateListener.onCertificateVerificationFailed(this, certificate, validationError);
    }
}
