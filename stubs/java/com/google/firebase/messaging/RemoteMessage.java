package com.google.firebase.messaging;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for Firebase Cloud Messaging's push message (see {@link FirebaseMessagingService}):
 * its data are the texts of the bundle it came in.
 */
public class RemoteMessage
{
	@NonNull private final Map<String, String> mData = new HashMap<>();

	public RemoteMessage(@NonNull Bundle bundle)
	{
		for (String key : bundle.keySet())
			if (bundle.get(key) instanceof String)
				mData.put(key, bundle.getString(key));
	}

	@NonNull
	public Map<String, String> getData()
	{
		return mData;
	}
}
