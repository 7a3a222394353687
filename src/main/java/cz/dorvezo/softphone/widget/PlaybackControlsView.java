/*
 * Builds a row of a play/stop button, a progress bar that stretches between the buttons, and a
 * menu button, all working against the shared RecordingPlayer. The recording path set through
 * setRecording is what each click asks the player about. The play button toggles between playing
 * and stopping, then refreshes the row with setPlayerProgress, which is also handed to the player
 * when playback starts. The menu button stops this recording if it is playing before calling the
 * listener.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.File;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.util.RecordingPlayer;

/**
 * Plays and stops a recording, shows how much of it has played, and offers its menu action.
 */
public class PlaybackControlsView extends LinearLayout
{
	public interface OnMenuListener
	{
		void onMenu();
	}

	private final Button mPlayButton;
	private final ProgressBar mProgress;
	private final Button mMenuButton;
	@Nullable private String mRecording;
	@Nullable private OnMenuListener mOnMenuListener;

	public PlaybackControlsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setGravity(Gravity.CENTER_VERTICAL);
		mPlayButton = new AppCompatButton(context);
		mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		// A max of 100 matches setPlayerProgress, which multiplies the player's progress by 100.
		mProgress.setMax(100);
		mMenuButton = new AppCompatButton(context);
		mMenuButton.setText(R.string.remove_recording);
		addView(mPlayButton);
		// Width 0 with weight 1 lets the bar take all the width the two buttons leave over.
		addView(mProgress, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(mMenuButton);
		mPlayButton.setOnClickListener(v -> {
			RecordingPlayer player = RecordingPlayer.getInstance();
			// Stops only when the player reports this view's own recording as playing; otherwise
			// it starts playback, provided a recording was set.
			if (player.isPlaying(mRecording))
				player.stopRecording();
			else if (mRecording != null)
				player.play(mRecording, this::setPlayerProgress);
			// Runs after either branch, so the label and the bar show the new state as soon as the
			// button is clicked.
			setPlayerProgress();
		});
		mMenuButton.setOnClickListener(v -> {
			// This recording is stopped first, so the listener runs with nothing of it still
			// playing through the player.
			if (RecordingPlayer.getInstance().isPlaying(mRecording))
				RecordingPlayer.getInstance().stopRecording();
			if (mOnMenuListener != null)
				mOnMenuListener.onMenu();
		});
	}

	public void setRecording(@Nullable String recording)
	{
		mRecording = recording;
	}

	/**
	 * @param download whether the file is there to play; else playing is not offered
	 */
	public void setRecording(@NonNull File recording, boolean download)
	{
		// The stored path is what both click handlers compare with the player; download false
		// disables only the play button, and the menu stays usable.
		setRecording(recording.getPath());
		mPlayButton.setEnabled(download);
	}

	/**
	 * Shows whether the recording plays and how far.
	 */
	public void setPlayerProgress()
	{
		RecordingPlayer player = RecordingPlayer.getInstance();
		// If anything other than this recording is playing, the view shows Play and an empty bar.
		boolean playing = player.isPlaying(mRecording);
		mPlayButton.setText(playing ? R.string.stop_recording : R.string.play_recording);
		// The cast truncates: a progress of 0.999 gives 99, and 0.37 gives 37.
		mProgress.setProgress(playing ? (int) (player.getProgress() * 100) : 0);
	}

	public void setControlsColor(int color)
	{
		mPlayButton.setTextColor(color);
		mMenuButton.setTextColor(color);
	}

	/**
	 * Shows just playing, in the color: a message's audio has no menu.
	 */
	public void setViewColor(int color)
	{
		setControlsColor(color);
		mMenuButton.setVisibility(GONE);
	}

	public void setOnMenuListener(@Nullable OnMenuListener listener)
	{
		mOnMenuListener = listener;
	}
}
