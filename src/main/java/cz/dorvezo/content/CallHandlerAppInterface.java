package cz.dorvezo.content;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.app.Activity;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.util.GsmCallUtil;

/**
 * What the engine asks of the app about calls and messages: to show a call, to write to a call's
 * party, to dial over the cellular network, and how a message's sending and a web callback
 * request ended.
 */
public abstract class CallHandlerAppInterface
{
	public abstract void composeMessageTo(@NonNull CallEvent call);

	/**
	 * @return whether the app writes the message itself
	 */
	public abstract boolean composeMessage(@NonNull MessageEvent message);

	@NonNull
	protected abstract Class<? extends Activity> getCallActivity();

	public abstract void showCallWithId(@NonNull CallEvent call);

	@NonNull
	protected abstract Class<? extends CallActionSheetConfigDialogActivity> getCallActionSheetConfigDialogActivity();

	/**
	 * Dials the number over the cellular network.
	 *
	 * @return whether it was dialled
	 */
	protected boolean doDialGsm(String gsmNumber)
	{
		GsmCallUtil.dialGsm(gsmNumber);
		return true;
	}

	public abstract void messageSendingComplete(@Nullable String uniqueId, boolean success);

	public abstract void alertWebCallbackComplete(String id, boolean success, String error);
}
