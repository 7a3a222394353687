package cz.dorvezo.cloudsoftphone;

import android.support.annotation.NonNull;

/**
 * Handling of a server certificate that failed verification.
 */
public final class Certificate
{
	private Certificate()
	{
	}

	/**
	 * Accepts a certificate despite its validation error, for the next attempts.
	 */
	public interface CertificateExceptionListener
	{
		void addCertificateException(@NonNull String certificate, @NonNull String validationError);
	}

	/**
	 * Asked what to do with a certificate that failed verification; the answer goes to listener.
	 */
	public interface VerificationFailedListener
	{
		void onCertificateVerificationFailed(@NonNull CertificateExceptionListener listener, @NonNull String certificate, @NonNull String validationError);
	}
}
