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
		IncomingRinging,
		Established,
		Busy,
		Error,
		Terminated;

		/**
		 * @return whether the call has ended
		 */
		public boolean isTerminal()
		{
			return this == Busy || this == Error || this == Terminated;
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
}
