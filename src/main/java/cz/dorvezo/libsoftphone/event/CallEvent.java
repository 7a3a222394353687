package cz.dorvezo.libsoftphone.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.List;

/**
 * A call: its direction, its type (a cellular or a SIP call), how it ended and how long it lasted.
 */
public class CallEvent extends Event
{
	public static final int DIRECTION_INCOMING = 1;
	public static final int DIRECTION_OUTGOING = 2;

	public static final int TYPE_GSM = 0;
	public static final int TYPE_SIP = 1;

	/**
	 * How a call ended: one flag each, so that a query's result mask can take several.
	 */
	public static final class Result
	{
		public static final int Unknown = 0;
		public static final int Answered = 1;
		public static final int Missed = 2;
		public static final int Failed = 4;
		public static final int Declined = 8;

		private Result()
		{
		}

		@NonNull
		public static String toString(int result)
		{
			switch (result)
			{
				case Answered: return "Answered";
				case Missed: return "Missed";
				case Declined: return "Declined";
				case Failed: return "Failed";
				default: return "Unknown";
			}
		}
	}

	private final int mType;
	private int mResult = Result.Unknown;
	private long mDuration;
	@Nullable private String mRecording;

	public CallEvent(long eventId, @NonNull EventStream stream, @Nullable String accountId, @NonNull Timestamp timestamp,
			@NonNull List<RemoteUser> remoteUsers, int direction, int type)
	{
		super(eventId, stream, accountId, timestamp, remoteUsers, direction);
		mType = type;
	}

	@NonNull
	public RemoteUser getRemoteUser()
	{
		return getRemoteUser(0);
	}

	public int getType()
	{
		return mType;
	}

	public int getResult()
	{
		return mResult;
	}

	public void setResult(int result)
	{
		mResult = result;
	}

	/**
	 * @return seconds the call lasted
	 */
	public long getDuration()
	{
		return mDuration;
	}

	public void setDuration(long seconds)
	{
		mDuration = seconds;
	}

	public boolean hasRecording()
	{
		return mRecording != null;
	}

	/**
	 * Deletes the call's recording.
	 */
	public void removeRecording()
	{
		if (mRecording != null)
			new File(mRecording).delete();
		mRecording = null;
	}

	/**
	 * @return the path of the call's recording, or null when it wasn't recorded
	 */
	@Nullable
	public String getRecording()
	{
		return mRecording;
	}

	public void setRecording(@Nullable String path)
	{
		mRecording = path;
	}
}
