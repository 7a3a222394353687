package cz.dorvezo.libsoftphone.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.reflect.Resourceflector;

/**
 * What dialling a number does.
 */
public enum DialAction
{
	OFF("off"),
	AUTO_CALL("auto_call"),
	VOICE_CALL("voice_call"),
	VIDEO_CALL("video_call"),
	GSM_CALL("gsm_call"),
	CALL_THROUGH("call_through"),
	WEB_CALLBACK("web_callback"),
	TEXT("text"),
	SHOW_OPTIONS("show_options");

	@NonNull public final String id;

	DialAction(@NonNull String id)
	{
		this.id = id;
	}

	/**
	 * @return the action of that id, or null for none
	 */
	@Nullable
	public static DialAction from(@Nullable String id)
	{
		for (DialAction action : values())
			if (action.id.equals(id))
				return action;
		return null;
	}

	/**
	 * @return whether this is the action of that id
	 */
	public boolean is(@Nullable String id)
	{
		return this.id.equals(id);
	}

	/**
	 * @return the action's name for the user (string "dial_action_ID")
	 */
	@NonNull
	public String getLabel()
	{
		String label = Resourceflector.getString("dial_action_" + id);
		return label != null ? label : id;
	}
}
