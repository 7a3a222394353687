package cz.dorvezo.data;

import android.support.annotation.NonNull;

/**
 * A ringtone to play: a Uri of the device's tones, or the name of one of the app's own.
 */
public class RingtoneItem
{
	@NonNull private final Object mResource;

	public RingtoneItem(@NonNull Object resource)
	{
		mResource = resource;
	}

	@NonNull
	public Object getResource()
	{
		return mResource;
	}
}
