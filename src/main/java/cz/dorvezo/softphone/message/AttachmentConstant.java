/*
 * Holds the preview margin and thumbnail size, converted to pixels once when the class loads.
 */
package cz.dorvezo.softphone.message;

import cz.dorvezo.util.Units;

/**
 * Sizes of the attachments' previews.
 */
public final class AttachmentConstant
{
	public static final int ATTACHMENT_MARGIN = Units.dp(4);
	public static final int THUMB_SIZE = Units.dp(96);

	private AttachmentConstant()
	{
	}
}
