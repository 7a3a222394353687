package cz.dorvezo.ringtone;

import android.support.annotation.NonNull;

import java.io.InputStream;

/**
 * Only static native methods; no instance is created to start, pause or stop playback.
 */
public class RingtonePlayer {

	/**
	 * Starts playing the ringtone.
	 * 
	 * @param ringtoneStream
	 *            an InputStream from which the ringtone is to be read
	 * @return true if the ringtone was started successfully
	 */
	public static native boolean start(@NonNull InputStream ringtoneStream);

	public static native void pause();

	public static native void stop();
}
