package com.crashlytics.android;

/**
 * STAND-IN for the crash reporting SDK, which can't be had here: its log goes to the device log.
 */
public class Crashlytics
{
	public static void log(int priority, String tag, String msg)
	{
		android.util.Log.println(priority, tag, msg);
	}
}
