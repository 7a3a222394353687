package cz.dorvezo.softphone.message;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;

public final class MessageUtil
{
	private MessageUtil()
	{
	}

	/**
	 * @return the name of the event's remote party, else its address
	 */
	@NonNull
	public static String getEventAddress(@NonNull Event event)
	{
		if (event.getRemoteUserCount() == 0)
			return "";
		RemoteUser user = event.getRemoteUser(0);
		return TextUtils.isEmpty(user.getDisplayName()) ? user.getTransportUri() : user.getDisplayName();
	}

	/**
	 * @return the message's text, after its sender's name when showRemoteUser
	 */
	@NonNull
	public static CharSequence getMessage(@NonNull MessageEvent event, boolean showRemoteUser)
	{
		return showRemoteUser ? getEventAddress(event) + ": " + event.getBody() : event.getBody();
	}
}
