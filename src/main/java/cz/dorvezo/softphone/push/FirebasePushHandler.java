package cz.dorvezo.softphone.push;

import android.support.annotation.NonNull;

import com.google.firebase.FirebaseApp;

import java.util.List;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.push.PushHandler;

/**
 * Registers for push notifications with Firebase: the push token goes to the engine, which gives
 * it to the SIP servers.
 */
public class FirebasePushHandler extends PushHandler
{
	private static final Log LOG = new Log(FirebasePushHandler.class);

	private boolean mRegistered;

	@Override
	public void register()
	{
		List<FirebaseApp> apps = FirebaseApp.getApps(AndroidUtil.getApplicationContext());
		if (apps.isEmpty())
		{
			LOG.warning("No Firebase app, push not registered");
			return;
		}
		register(apps.get(0).getToken());
	}

	/**
	 * Gives the engine the device's push token.
	 */
	public void register(@NonNull String token)
	{
		Instance.Settings.setPrivateValue("PUSH", "token", token);
		mRegistered = true;
	}

	@Override
	public boolean isRegistered()
	{
		return mRegistered;
	}
}
