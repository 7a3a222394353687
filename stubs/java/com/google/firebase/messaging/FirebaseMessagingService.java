package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;

/**
 * STAND-IN for Firebase Cloud Messaging's service, which Play services starts with each push and
 * each new token of the device; neither can be had here. A run delivers a push by starting the
 * app's service with an intent of the action {@link #ACTION_MESSAGE} whose extras are the push's
 * data, and a new token with the action {@link #ACTION_NEW_TOKEN} and the extra "token".
 */
public abstract class FirebaseMessagingService extends Service
{
	public static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";
	public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

	public void onMessageReceived(@NonNull RemoteMessage message)
	{
	}

	public void onNewToken(@NonNull String token)
	{
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction()) && intent.getStringExtra("token") != null)
			onNewToken(intent.getStringExtra("token"));
		else if (intent != null && ACTION_MESSAGE.equals(intent.getAction()) && intent.getExtras() != null)
			onMessageReceived(new RemoteMessage(intent.getExtras()));
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
