package cz.dorvezo.libsoftphone.data;

/**
 * Voicemail of an account.
 */
public final class Voicemail
{
	private Voicemail()
	{
	}

	/**
	 * The messages waiting in a mailbox.
	 */
	public static class Record
	{
		public final int newMessages;
		public final int oldMessages;

		public Record(int newMessages, int oldMessages)
		{
			this.newMessages = newMessages;
			this.oldMessages = oldMessages;
		}
	}
}
