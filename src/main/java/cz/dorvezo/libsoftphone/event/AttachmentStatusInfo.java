package cz.dorvezo.libsoftphone.event;

/**
 * Whether an attachment's content can be had.
 */
public class AttachmentStatusInfo
{
	public final boolean available;

	public AttachmentStatusInfo(boolean available)
	{
		this.available = available;
	}
}
