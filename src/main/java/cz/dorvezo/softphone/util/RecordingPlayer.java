package cz.dorvezo.softphone.util;

import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Plays a call's recording, one at a time.
 */
public final class RecordingPlayer
{
	private static final RecordingPlayer sInstance = new RecordingPlayer();

	@Nullable private MediaPlayer mPlayer;

	private RecordingPlayer()
	{
	}

	@NonNull
	public static RecordingPlayer getInstance()
	{
		return sInstance;
	}

	public void stopRecording()
	{
		if (mPlayer != null)
		{
			mPlayer.release();
			mPlayer = null;
		}
	}
}
