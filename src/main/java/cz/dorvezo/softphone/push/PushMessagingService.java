/*
 * Passes each Firebase push's data to the application, and a new push token to the Firebase push
 * handler once the application is started.
 */
package cz.dorvezo.softphone.push;

import android.support.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.push.PushHandler;

/**
 * Receives the pushes that Firebase delivers, and the device's new push token.
 */
public class PushMessagingService extends FirebaseMessagingService
{
	@Override
	public void onMessageReceived(@NonNull RemoteMessage message)
	{
		Application.handlePush(message.getData());
	}

	@Override
	public void onNewToken(@NonNull String token)
	{
		// Application.start runs first, so the push handler exists before it is asked for.
		AndroidUtil.rendezvous(() -> {
			Application.start();
			PushHandler handler = Application.instance().getPushHandler();
			// A new token is applied only when the active handler is the Firebase one; otherwise
			// it is dropped.
			if (handler instanceof FirebasePushHandler)
				((FirebasePushHandler) handler).register(token);
		});
	}
}
