package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for Firebase, which can't be had here. No Firebase app exists until a run's or a
 * test's own call to {@link #initializeApp(Context)} makes one; a registration gets a token made
 * from the app's package.
 */
public class FirebaseApp
{
	private static final List<FirebaseApp> sApps = new ArrayList<>();

	private final String mToken;

	private FirebaseApp(Context context)
	{
		mToken = "fcm:" + context.getPackageName() + ":" + sApps.size();
	}

	public static synchronized FirebaseApp initializeApp(Context context)
	{
		FirebaseApp app = new FirebaseApp(context);
		sApps.add(app);
		return app;
	}

	public static synchronized List<FirebaseApp> getApps(Context context)
	{
		return new ArrayList<>(sApps);
	}

	/**
	 * @return the push token of this device
	 */
	public String getToken()
	{
		return mToken;
	}
}
