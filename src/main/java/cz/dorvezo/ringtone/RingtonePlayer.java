package cz.dorvezo.ringtone;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;

/**
 * Only static methods; no instance is created to start, pause or stop playback.
 */
public class RingtonePlayer {
	private static final Log LOG = new Log(RingtonePlayer.class);
	@Nullable private static MediaPlayer sPlayer;

	/**
	 * Starts playing the ringtone.
	 * 
	 * @param ringtoneStream
	 *            an InputStream from which the ringtone is to be read
	 * @return true if the ringtone was started successfully
	 */
	public static boolean start(@NonNull InputStream ringtoneStream) {
		stop();
		File file = new File(Application.Path.temp(), "ringtone");
		try (InputStream in = ringtoneStream; OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[4096];
			for (int read; (read = in.read(buffer)) != -1; )
				out.write(buffer, 0, read);
			MediaPlayer player = new MediaPlayer();
			sPlayer = player;
			player.setAudioStreamType(AudioManager.STREAM_RING);
			player.setLooping(true);
			player.setDataSource(file.getPath());
			player.prepare();
			player.start();
			return true;
		} catch (Exception e) {
			LOG.warning("Failed to play ringtone: %s", e);
			stop();
			return false;
		}
	}

	public static void pause() {
		if (sPlayer != null && sPlayer.isPlaying())
			sPlayer.pause();
	}

	public static void stop() {
		if (sPlayer != null)
			sPlayer.release();
		sPlayer = null;
	}
}
