package cz.dorvezo.libsoftphone.event;

/**
 * How far the transfer of an attachment's content has got, in bytes.
 */
public class AttachmentProgressInfo
{
	public final long total;
	public final long progress;

	public AttachmentProgressInfo(long total, long progress)
	{
		this.total = total;
		this.progress = progress;
	}
}
