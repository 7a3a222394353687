package cz.dorvezo.softphone.util;

import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import cz.dorvezo.ali.Log;

/**
 * Plays a call's recording, one at a time.
 */
public final class RecordingPlayer
{
	private static final Log LOG = new Log(RecordingPlayer.class);
	private static final RecordingPlayer sInstance = new RecordingPlayer();

	@Nullable private MediaPlayer mPlayer;
	@Nullable private String mRecording;

	private RecordingPlayer()
	{
	}

	@NonNull
	public static RecordingPlayer getInstance()
	{
		return sInstance;
	}

	/**
	 * Plays the recording, after stopping the one that plays.
	 *
	 * @param onDone told when it has played to its end
	 */
	public void play(@NonNull String recording, @NonNull Runnable onDone)
	{
		stopRecording();
		MediaPlayer player = new MediaPlayer();
		try
		{
			player.setDataSource(recording);
			player.prepare();
		}
		catch (IOException | RuntimeException e)
		{
			LOG.warning("Can't play %s: %s", recording, e);
			player.release();
			return;
		}
		player.setOnCompletionListener(mp -> {
			stopRecording();
			onDone.run();
		});
		player.start();
		mPlayer = player;
		mRecording = recording;
	}

	public boolean isPlaying(@Nullable String recording)
	{
		return mPlayer != null && recording != null && recording.equals(mRecording);
	}

	/**
	 * @return how much of the recording has played, 0 to 1
	 */
	public float getProgress()
	{
		return mPlayer == null || mPlayer.getDuration() <= 0 ? 0 : mPlayer.getCurrentPosition() / (float) mPlayer.getDuration();
	}

	public void stopRecording()
	{
		if (mPlayer != null)
		{
			mPlayer.release();
			mPlayer = null;
			mRecording = null;
		}
	}
}
