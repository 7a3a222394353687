/*
 * Decides where the app goes at launch and runs the first theme download. With no provisioning
 * file it hands off to the login screen. When provisioned but not yet marked as provisioned, it
 * asks the user to download the theme. Otherwise it forwards straight to the provisioned activity.
 * The download reports progress into a dialog's progress bar; on completion it unpacks the theme,
 * forces reprovisioning and moves on, and a certificate failure swaps in an error dialog. mDialog
 * holds the single dialog on screen, and mCertificateDialogShown keeps other dialogs from covering
 * or dismissing the certificate dialog while it waits for the user.
 */
package cz.dorvezo.cloudsoftphone;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.widget.ProgressBar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.util.UnzipUtil;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.ExitActivity;
import cz.dorvezo.util.ViewUtil;

import java.io.File;

public class InitialActivity extends InitialActivityBase implements ThemeDownloader.CompletionCallback
{
    private static final Log LOG = new Log(InitialActivity.class);

    /**
     * Created on the first download attempt and reused afterwards; each downloadTheme call on it
     * cancels any earlier transfer.
     */
    private ThemeDownloader mThemeDownloader;
    /**
     * True only from showing the certificate error dialog until the user accepts the exception.
     * The progress callback, onDownloadComplete and showDownloadDialog check it so that a late
     * event cannot dismiss or replace that dialog.
     */
    private boolean mCertificateDialogShown = false;
    /**
     * The one dialog this activity is showing: the download choice, the progress dialog or the
     * certificate error dialog. Each new dialog overwrites it, and onDestroy dismisses it if it is
     * still showing.
     */
    protected Dialog mDialog;
    /**
     * Taken from the progress dialog after it is shown. It is not cleared when that dialog goes
     * away, which is why the progress callback checks mDialog first.
     */
    protected ProgressBar mProgressBar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Instance.State is only asked about termination once Instance.preferences has been set.
        if (Instance.preferences != null && Instance.State.isTerminating())
        {
            // The application is terminating, just close this activity.
            finish();
            return;
        }

        // No provisioning file means the app has not been logged in. The login activity receives
        // the launch URI (see startLoginActivity), and this activity closes.
        if (!getProvisioningFile().exists())
        {
            startLoginActivity();
            finish();
        }
        else if (!CloudphoneContext.wasProvisioned())
        {
            // We are provisioned, we didn't start the app for the first time after provisioning and we have no theme
            // => download theme
            showDownloadDialog(R.string.download_rationale);
        }
        else
        {
            // We are provisioned and ready => start the provisioned activity
            Uri data = getIntent().getData();
            // A launch URI, such as a link that opened the app, is passed on to the provisioned
            // activity.
            if (data != null)
                mProvisionedActivity.setData(data);

            // CLEAR_TASK together with NEW_TASK starts the provisioned activity in a fresh task,
            // so going back cannot return to this screen.
            mProvisionedActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mProvisionedActivity);
            finish();
        }
    }

    /**
     * Reads the cloud id from the "id" attribute of the provisioning XML's root, wires the
     * downloader's callbacks to this activity, and shows a non-cancelable progress dialog. An
     * unreadable file or a missing id is reported as onDownloadComplete(false), which offers a
     * retry.
     */
    private void downloadTheme(@NonNull File provXml)
    {
        LOG.info("Will try to download new Theme.");
        Xml xml = Xml.load(provXml);
        if (xml == null)
        {
            LOG.error("No provisioning");
            onDownloadComplete(false);
            return;
        }

        String id = xml.getAttribute("id");
        if (id == null)
        {
            LOG.error("No cloud ID");
            onDownloadComplete(false);
            return;
        }

        if (mThemeDownloader == null)
            mThemeDownloader = new ThemeDownloader();

        mThemeDownloader.setProgressCallback(progress -> {
            LOG.debug("Downloading: %d %%", progress);
            // Progress that arrives after the dialog is gone, or while the certificate dialog is
            // up, is dropped because mProgressBar then belongs to a dismissed dialog.
            if (mDialog == null || mCertificateDialogShown)
                return;
            if (mProgressBar != null)
            {
                // The bar turns determinate on the first report. For example, progress 40 fills 40
                // of the bar's default maximum of 100.
                if (mProgressBar.isIndeterminate())
                    mProgressBar.setIndeterminate(false);
                mProgressBar.setProgress(progress);
            }
        });
        mThemeDownloader.setCompletionCallback(this);
        mThemeDownloader.setCertificateListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DownloadDialog);
        builder.setView(getLayoutInflater().inflate(R.layout.theme_download, null));
        builder.setTitle(R.string.downloading);
        builder.setCancelable(false);
        // Cancel stops the transfer and returns to the download choice dialog instead of leaving
        // the app.
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            if(mThemeDownloader != null)
                mThemeDownloader.cancel();
            showDownloadDialog(R.string.download_rationale);
        });
        AlertDialog dialog = builder.create();
        ViewUtil.setDialogShowListener(dialog);
        mDialog = dialog;
        mDialog.show();

        // This lookup must follow show(), because AlertDialog builds its content views when it is
        // first shown.
        mProgressBar = mDialog.findViewById(R.id.status);
        mProgressBar.setIndeterminate(true);

        // Posted to AndroidUtil.handler rather than called inline, so the download starts after
        // this method has returned.
        AndroidUtil.handler.post(() -> mThemeDownloader.downloadTheme(id, mInitialScreen.webPortalType));
    }

    /**
     * Closes the progress dialog unless the certificate dialog now owns mDialog. On success, the
     * theme zip is unpacked into the theme path, the theme is reloaded, reprovisioning is forced,
     * and the provisioned activity starts. A failure offers a retry, except while the certificate
     * dialog is waiting.
     */
    @Override
    public void onDownloadComplete(boolean success)
    {
        if (mDialog != null && !mCertificateDialogShown)
        {
            mDialog.dismiss();
            mDialog = null;
        }

        if (success)
        {
            CloudphoneContext.onProvisioned();
            if (!UnzipUtil.unzip(CloudphoneContext.getDownloadedThemeZip(), CloudphoneApplication.instance().getThemePath()))
            {
                // A theme that can't be unpacked whole is offered for download again.
                showDownloadDialog(R.string.download_retry);
                return;
            }
            Theme.instance().reload();

            // Start reprovisioning by resetting the 'last modified' timestamp
            if (getProvisioningFile().setLastModified(0))
            {
                // Start the engine and request new provisioning
                CloudphoneApplication.start();
                CloudphoneApplication.instance().reprovision();
            }
            else
            {
                LOG.error("Failed to force reprovisioning");
            }

            // addFlags keeps any flags already on the intent. Unlike onCreate, this path does not
            // add CLEAR_TASK.
            mProvisionedActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mProvisionedActivity);
            finish();
        }
        else if (!mCertificateDialogShown)
        {
            showDownloadDialog(R.string.download_retry);
        }
    }

    /**
     * Only starts the login screen; callers finish this activity themselves.
     */
    private void startLoginActivity()
    {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(getIntent().getData());
        startActivity(intent);
    }

    /**
     * Does nothing while the certificate dialog is up. Cancel leaves the app through abort();
     * Download closes this dialog and starts downloadTheme with the provisioning file.
     */
    private void showDownloadDialog(@StringRes int message)
    {
        if (mCertificateDialogShown)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DownloadDialog);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.cancel, (di, which) -> abort());
        builder.setPositiveButton(R.string.download, (di, which) -> {
            di.dismiss();
            downloadTheme(getProvisioningFile());
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        ViewUtil.setDialogShowListener(dialog);
        mDialog = dialog;
        mDialog.show();
    }

    /**
     * Closes any dialog, then exits through ExitActivity and finishes this activity.
     */
    private void abort()
    {
        if (mDialog != null)
        {
            mDialog.dismiss();
            mDialog = null;
        }
        ExitActivity.invoke();
        finish();
    }

    /**
     * Stops the transfer and replaces whatever dialog is up with the certificate error dialog. One
     * choice aborts the app. The other records a certificate exception and offers the download
     * again.
     */
    @Override
    public void onCertificateVerificationFailed(@NonNull Certificate.CertificateExceptionListener listener, @NonNull String certificate, @NonNull String validationError)
    {
        if (mThemeDownloader != null)
            mThemeDownloader.cancel();
        if (mDialog != null)
        {
            mDialog.dismiss();
            mDialog = null;
        }
        mDialog = createCertificateErrorDialog(this, certificate, validationError,
            (di, i) -> abort(),
            (di, i) -> {
                // add the exception so that the new download attempt does not fail again
                if(mThemeDownloader != null)
                    mThemeDownloader.addCertificateException(certificate, validationError);
                di.dismiss();
                // The flag must be cleared before showDownloadDialog, which would otherwise return
                // without showing anything.
                mCertificateDialogShown = false;
                // Ask again to download and wait until the download is complete
                showDownloadDialog(R.string.download_retry);
            })
            .create();
        // Set before show() so that callbacks arriving afterwards leave this dialog alone.
        mCertificateDialogShown = true;
        mDialog.show();
    }

    @Override
    protected void onDestroy()
    {
        // A dialog still showing when the activity is destroyed is dismissed here, so its window
        // is not leaked.
        if (mDialog != null && mDialog.isShowing())
        {
            mDialog.dismiss();
            mDialog = null;
        }
        super.onDestroy();
    }
}
