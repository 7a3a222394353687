package cz.dorvezo.softphone.app;

import android.net.Uri;
import android.support.annotation.RequiresApi;
import android.telecom.Call;
import android.text.TextUtils;
import android.widget.Toast;

import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.softphone.content.receiver.OutgoingCallReceiver;

/**
 * Sets itself as the provider for calls, and transfers
 * call data to the appropriate GUI classes whenever a call state
 * changes; the same instance will handle all incoming and outgoing
 * calls, so DO NOT NULL fields that hold important call state!
 *
 */
@RequiresApi(23)
public class InCallService extends cz.dorvezo.libsoftphone.telecom.InCallService {



	/**
	 * One callback instance serves all calls. It handles a call once, when it becomes active, and
	 * then unregisters itself.
	 */
	private Call.Callback mCallCallback = new Call.Callback() {
		@Override
		public void onStateChanged(Call call, int state) {
			super.onStateChanged(call, state);
			if (isCallStateActive(state)) {
				processActiveCall(call);
				call.unregisterCallback(this);
			}
		}

		@Override
		public void onCallDestroyed(Call call) {
			call.unregisterCallback(this);
			super.onCallDestroyed(call);
		}
	};

	@Override
	public void onCreate() {
		// Application.start runs before any call callbacks arrive.
		Application.start();
	}

	@Override
	public void onCallAdded(Call call) {
		// Calls that are already active are handled now; the others wait for mCallCallback.
		if (isCallStateActive(call.getState())) {
			processActiveCall(call);
		} else {
			call.registerCallback(mCallCallback);
		}
	}

	private void processActiveCall(Call call) {
		// The number stays empty when the call has no handle, and then no redial is made.
		String number = "";
		Uri uri = call.getDetails().getHandle();
		if (uri != null) {
			number = uri.getSchemeSpecificPart();
		}
		boolean enabled = OutgoingCallReceiver.isReceiverEnabled();
		DialAction da = OutgoingCallReceiver.getApplicableDialAction();
		// An outgoing call with a non-GSM applicable dial action is replaced: it is redialed
		// through that action and the native call is disconnected.
		if (isOutgoing(call)&& da != null && !DialAction.GSM_CALL.equals(da)) {
			// If the receiver is already enabled, the call is only disconnected here, with no
			// redial.
			if (!enabled) {
				// re-dial the number through the applicable dial action
				OutgoingCallReceiver.enableReceiver();
				if (!TextUtils.isEmpty(number)) {
					OutgoingCallReceiver.makeCall(da, number);
				}
			}
			call.disconnect();

			Toast.makeText(
					this,
					getString(R.string.overriding_gsm_call,
							da), Toast.LENGTH_LONG)
					.show();
		} else {
			super.onCallAdded(call);
		}
	}


	private boolean isOutgoing(Call call) {
		// Only the dialing and connecting states count as outgoing, read at the time of the check.
		final int state = call.getState();
		// outgoing call started
		// dialing to the remote party
		return (state == Call.STATE_DIALING || state == Call.STATE_CONNECTING);
	}
}
