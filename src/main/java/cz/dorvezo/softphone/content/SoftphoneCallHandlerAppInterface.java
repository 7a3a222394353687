/*
 * Supplies the softphone's own screens and reactions to the shared call-handler callbacks.
 * Composing a message opens the message screen for the remote party under the default account, and
 * calls are shown in CallActivity. Dialing over GSM first marks the next native outgoing call as
 * one the outgoing-call receiver must ignore. Failed message sends are passed to the newest
 * message screen, and web callback results open a screen or show a toast.
 */
package cz.dorvezo.softphone.content;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.CallActionSheetConfigDialogActivity;
import cz.dorvezo.content.CallHandlerAppInterface;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.app.WebCallbackActivity;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.content.receiver.OutgoingCallReceiver;
import cz.dorvezo.softphone.message.MessageDetailActivity;

public class SoftphoneCallHandlerAppInterface extends CallHandlerAppInterface {
	/**
	 * Called when user selected the "compose message" action.
	 *
	 * @param remoteUser The call whose remote user to process action for.
	 */
	@Override
	public void composeMessageTo(@NonNull CallEvent remoteUser) {
		StreamParty party = new StreamParty();
		// Sets the transport URI.
		party.setCurrentTransportUri(remoteUser.getRemoteUser().getTransportUri());

		// Set account to default.
		party.match(Instance.Registration.getDefaultAccountId());
		// The activity is started from the application rather than from an activity, which is why
		// FLAG_ACTIVITY_NEW_TASK is required.
		Application.instance().startActivity(new Intent(AndroidUtil.getContext(), MessageDetailActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra("streamKey", EventStream.getSingle(party, true).key)
				.putExtra("showKeyboard", true));
	}

	@NonNull
	@Override
	protected Class<? extends Activity> getCallActivity() {
		return CallActivity.class;
	}

	@Override
	public void showCallWithId(@NonNull CallEvent activeCall) {
		CallActivity.startCallActivity(AndroidUtil.getContext(), activeCall);
	}

	@Override
	protected Class<? extends CallActionSheetConfigDialogActivity> getCallActionSheetConfigDialogActivity() {
		return SoftphonCallActionSheetConfigDialogActivity.class;
	}

	@Override
	protected boolean doDialGsm(String gsmNumber)
	{
		// Must run before the dial: the native call it causes fires the outgoing-call broadcast,
		// and the flag set here makes the receiver let that one call through instead of re-placing
		// it through the app.
		OutgoingCallReceiver.sendIgnoreNextCallBroadcast();
		return super.doDialGsm(gsmNumber);
	}

	@Override
	public void messageSendingComplete(@Nullable String uniqueId, boolean success) {
		// Only failures are forwarded, and only if a MessageDetailActivity instance exists;
		// successful sends are ignored here.
		if (!success) {
			MessageDetailActivity msgDetailActivity = Activity.getLast(MessageDetailActivity.class);
			if (msgDetailActivity != null) {
				msgDetailActivity.messageSendingComplete(uniqueId);
			}
		}
	}

	@Override
	public boolean composeMessage(@NonNull MessageEvent messageEvent) {
		return false;
	}

	@Override
	public void alertWebCallbackComplete(String id, boolean success, String error) {
		if(success)
		{
			if (WebCallbackActivity.shouldStart()) {
				Intent intent = new Intent(AndroidUtil.getApplicationContext(), WebCallbackActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AndroidUtil.getApplicationContext().startActivity(intent);
			} else {
				AndroidUtil.toast(true,AndroidUtil.getString(R.string.alert_web_callback_complete));
			}
		}
		else
		{
			// A null or empty error is passed as "" so the message never shows the word null.
			AndroidUtil.toast(true,AndroidUtil.getString(R.string.web_callback_failed,TextUtils.isEmpty(error) ? "" : error));
		}
	}
}
