/*
 * Shared setup for the launcher. After the base activity's onCreate, it fixes HomeActivity as the
 * screen to open once provisioned and reads the initial screen from the application. Subclasses
 * get the provisioning file and a certificate error dialog from here.
 */
package cz.dorvezo.cloudsoftphone;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;

import java.io.File;

import cz.dorvezo.app.Activity;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.softphone.app.HomeActivity;

/**
 * Base of the launcher: knows the provisioning file, the provisioned activity and the initial
 * screen, and builds the dialog for a certificate that failed verification.
 */
public abstract class InitialActivityBase extends Activity implements Certificate.VerificationFailedListener
{
	/** Opened once the app is provisioned */
	protected Intent mProvisionedActivity;
	/**
	 * Taken from CloudphoneApplication in onCreate, so it is unset before then.
	 */
	protected InitialScreen mInitialScreen;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mProvisionedActivity = new Intent(this, HomeActivity.class);
		mInitialScreen = CloudphoneApplication.instance().getInitialScreen();
	}

	@NonNull
	protected File getProvisioningFile()
	{
		return CloudphoneApplication.instance().getProvisioningFile();
	}

	@NonNull
	protected AlertDialog.Builder createCertificateErrorDialog(@NonNull Context context, @NonNull String certificate, @NonNull String validationError,
			@NonNull DialogInterface.OnClickListener onReject, @NonNull DialogInterface.OnClickListener onAccept)
	{
		// Not cancelable, so the dialog closes only through its two buttons, each wired to the
		// caller's listener: the negative button rejects the certificate and the positive button
		// trusts it.
		return new AlertDialog.Builder(context, R.style.DownloadDialog)
				.setTitle(R.string.certificate_invalid_title)
				.setMessage(getString(R.string.certificate_error, certificate, validationError))
				.setCancelable(false)
				.setNegativeButton(R.string.certificate_invalid_abort, onReject)
				.setPositiveButton(R.string.certificate_invalid_trust, onAccept);
	}
}
