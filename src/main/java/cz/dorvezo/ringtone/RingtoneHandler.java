package cz.dorvezo.ringtone;

import android.media.RingtoneManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.InputStream;

import cz.dorvezo.data.RingtoneItem;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.theme.Theme;

/**
 * Chooses the ringtone of an incoming call. An account's "ringtone" is a content Uri of the
 * device's tones or the name of one of the theme's tones (ringtones/NAME.mp3, .ogg or .wav);
 * without one the device's default ringtone plays.
 */
public class RingtoneHandler
{
	private static final String[] EXTENSIONS = {"mp3", "ogg", "wav"};
	private static RingtoneHandler sInstance;

	@NonNull
	public static synchronized RingtoneHandler getInstance()
	{
		if (sInstance == null)
			sInstance = new RingtoneHandler();
		return sInstance;
	}

	@NonNull
	public RingtoneItem getCurrentCallTone(@Nullable String accountId)
	{
		AccountXml account = accountId == null ? null : Instance.Registration.getAccount(accountId);
		String tone = account == null ? null : account.getString("ringtone");
		if (TextUtils.isEmpty(tone))
			return new RingtoneItem(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
		if (tone.contains("://"))
			return new RingtoneItem(Uri.parse(tone));
		return new RingtoneItem(tone);
	}

	/**
	 * @return the stream of the theme's tone of that name, for {@link RingtonePlayer}, or null
	 */
	@Nullable
	public InputStream getRingtone(@NonNull String name)
	{
		return Theme.instance().open("ringtones", name, EXTENSIONS);
	}
}
