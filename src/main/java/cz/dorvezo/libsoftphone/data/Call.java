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

	/**
	 * Whether a call is being recorded, and to which file.
	 */
	public static class RecordingStatus
	{
		public final boolean recording;
		public final String path;

		public RecordingStatus(boolean recording, String path)
		{
			this.recording = recording;
			this.path = path;
		}
	}

	/**
	 * How the network carries a call's media.
	 */
	public static class Statistics
	{
		/** microseconds */
		public final long meteredNetworkJitter;
		public final int jitterBufferPacketLossPercentage;
		/** milliseconds */
		public final double maxJitter;
		/** negative while unknown */
		public final long avgRoundTripTimeInMilliseconds;

		public Statistics(long meteredNetworkJitter, int jitterBufferPacketLossPercentage, double maxJitter, long avgRoundTripTimeInMilliseconds)
		{
			this.meteredNetworkJitter = meteredNetworkJitter;
			this.jitterBufferPacketLossPercentage = jitterBufferPacketLossPercentage;
			this.maxJitter = maxJitter;
			this.avgRoundTripTimeInMilliseconds = avgRoundTripTimeInMilliseconds;
		}
	}
}
