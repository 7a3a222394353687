package cz.dorvezo.softphone.message;

/**
 * What a message's download progress tells.
 */
public final class ProgressTextView
{
	private ProgressTextView()
	{
	}

	public interface OnDownloadStartListener
	{
		void onDownloadStart(long eventId);
	}
}
