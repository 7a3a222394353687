package cz.dorvezo.softphone.content;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.softphone.content.receiver.BootReceiver;
import cz.dorvezo.softphone.content.receiver.OutgoingCallReceiver;
import cz.dorvezo.softphone.wizard.EulaFragmentBase;

/**
 * The softphone GUI's settings.
 */
public class SoftphoneGuiContext extends GuiContext
{
	public final Key<Boolean> askToBecomeDefaultDialer = new Key<>("askToBecomeDefaultDialer", false);
	public final Key<Boolean> callBackUsingSameAccount = new Key<>("callBackUsingSameAccount", false);
	public final Key<Boolean> incomingCallAsNotification = new Key<>("incomingCallAsNotification", false);
	public final Key<Boolean> pushNotificationsEnabled = new Key<>("pushNotificationsEnabled", false);
	public final Key<Boolean> recordingDisabled = new Key<>("recordingDisabled", false);
	/** whether the app starts with the phone */
	public final Key<Boolean> rebootStart = new Key<>(BootReceiver.REBOOT_START, false);
	public final Key<Boolean> usePersistentNotification = new Key<>("usePersistentNotification", false);
	public final Key<Boolean> writeToNativeHistory = new Key<>("writeToNativeHistory", false);
	/** 0 consumer, 1 business, 2 business with its own contacts */
	public final Key<Integer> isBusiness = new Key<>("isBusiness", 0);
	public final Key<Integer> missedCount = new Key<>("missedCount", 0);
	public final Key<Integer> wizardDone = new Key<>("wizardDone", 0);
	/** "enabled" when calls dialled in the system's phone app are taken over */
	public final Key<String> catchNewNativeOutgoingCall = new Key<>("catchNewNativeOutgoingCall", "disabled");
	/** The id of the dial action that takes such calls over */
	public final Key<String> catchNewNativeOutgoingCallAction = new Key<>("catchNewNativeOutgoingCallAction", DialAction.VOICE_CALL.id);
	/** Dial action ids, comma separated, offered on a contact's numbers */
	public final Key<String> contactDetailDialActions = new Key<>("contactDetailDialActions", "voice_call,video_call,text");
	public final Key<String> contactDetailDialActionsSmart = new Key<>("contactDetailDialActionsSmart", "voice_call,video_call,text");

	public SoftphoneGuiContext()
	{
		// BootReceiver reads the start at boot from preferences of its own
		register(key -> AndroidUtil.getApplicationContext().getSharedPreferences(BootReceiver.BOOT_RECEIVER_PREFERENCES, Context.MODE_PRIVATE)
				.edit().putBoolean(BootReceiver.REBOOT_START, rebootStart.get()).apply(), rebootStart);
	}

	@NonNull
	public static SoftphoneGuiContext instance()
	{
		return (SoftphoneGuiContext) GuiContext.instance();
	}

	/**
	 * @return the welcome wizard's licence page; null would leave the licence agreed without one
	 */
	@Nullable
	public EulaFragmentBase createEulaFragment()
	{
		return new EulaFragmentBase();
	}

	/**
	 * Hands the settings for calls dialled in the system's phone app to the receiver that takes
	 * them over; unless enabled, it takes none.
	 *
	 * @param enable whether the receiver may be switched on when the setting asks for it
	 */
	public void ensureOutgoingCallHandlingInValidState(boolean enable)
	{
		String status = enable ? catchNewNativeOutgoingCall.get() : "disabled";
		DialAction action = "enabled".equals(status) ? DialAction.from(catchNewNativeOutgoingCallAction.get()) : null;
		OutgoingCallReceiver.setStatus(status, action != null ? action : DialAction.OFF);
	}
}
