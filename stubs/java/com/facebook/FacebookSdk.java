package com.facebook;

/**
 * Stand-in for the social SDK: the app never initialises it here.
 */
public final class FacebookSdk
{
	private FacebookSdk()
	{
	}

	public static boolean isInitialized()
	{
		return false;
	}
}
