package cz.dorvezo.softphone.push;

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
		Instance.Settings.setPrivateValue("PUSH", "token", apps.get(0).getToken());
		mRegistered = true;
	}

	@Override
	public boolean isRegistered()
	{
		return mRegistered;
	}
}
