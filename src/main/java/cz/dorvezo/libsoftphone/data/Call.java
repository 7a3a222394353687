package cz.dorvezo.libsoftphone.data;

/**
 * Types of a call's live state.
 */
public final class Call
{
	private Call()
	{
	}

	public enum State
	{
		Trying,
		Ringing,
		IncomingTrying,
		IncomingRinging,
		IncomingIgnored,
		Established,
		Busy,
		Unauthorized,
		Error,
		Terminated,
		IncomingMissed,
		IncomingRejected,
		IncomingForwarded,
		IncomingAnsweredElsewhere;

		/**
		 * @return whether the call has ended
		 */
		public boolean isTerminal()
		{
			return ordinal() >= Busy.ordinal();
		}
	}

	public enum HoldState
	{
		None,
		Held
	}

	/**
	 * Whether this side (local) or the other side (remote) holds the call.
	 */
	public static class HoldStates
	{
		public final HoldState local;
		public final HoldState remote;

		public HoldStates(HoldState local, HoldState remote)
		{
			this.local = local;
			this.remote = remote;
		}
	}

	/**
	 * The media a call is to be answered with.
	 */
	public static class DesiredMedia
	{
		public final boolean audio;
		public final boolean video;

		public DesiredMedia(boolean audio, boolean video)
		{
			this.audio = audio;
			this.video = video;
		}
	}

	/**
	 * Whether media flows, and with which payload types.
	 */
	public static class MediaStatus
	{
		public final Stream audio;

		public MediaStatus(Stream audio)
		{
			this.audio = audio;
		}

		public static class Stream
		{
			public final boolean incomingActive;
			public final boolean outgoingActive;
			public final String incomingPayloadNumber;
			public final String outgoingPayloadNumber;

			public Stream(boolean incomingActive, boolean outgoingActive, String incomingPayloadNumber, String outgoingPayloadNumber)
			{
				this.incomingActive = incomingActive;
				this.outgoingActive = outgoingActive;
				this.incomingPayloadNumber = incomingPayloadNumber;
				this.outgoingPayloadNumber = outgoingPayloadNumber;
			}
		}
	}
}
