/*
 * Passes system telecom calls to Instance.Audio once they are out of the NEW, SELECT_PHONE_ACCOUNT
 * or PULLING_CALL states. A call added earlier gets a shared callback, which forwards it on its
 * first qualifying state change and then unregisters. Audio route changes are forwarded directly,
 * and subclasses must supply onCreate.
 */
package cz.dorvezo.libsoftphone.telecom;

import android.support.annotation.RequiresApi;
import android.telecom.Call;
import android.telecom.CallAudioState;

import cz.dorvezo.libsoftphone.Instance;

@RequiresApi(23)
public abstract class InCallService extends android.telecom.InCallService {
	/**
	 * One callback instance serves every pending call, and unregistering on the first qualifying
	 * state ensures each call is forwarded once.
	 */
	private Call.Callback mCallCallback = new Call.Callback() {
		@Override
		public void onStateChanged(Call call, int newState) {
			super.onStateChanged(call, newState);
			if(isCallStateActive(newState)) {
				call.unregisterCallback(mCallCallback);
				native_onCallAdded(call);
			}
		}

		@Override
		public void onCallDestroyed(Call call) {
			// Call will no longer be eligible for callback registrations
			// so unregister now to avoid leaking
			call.unregisterCallback(mCallCallback);
			super.onCallDestroyed(call);
		}
	};

	@Override
	public void onCallAdded(Call call) {
		super.onCallAdded(call);
		// Only active calls can be passed to JNI
		if(isCallStateActive(call.getState())) {
			native_onCallAdded(call);
		} else {
			call.registerCallback(mCallCallback);
		}
	}

	@Override
	public abstract void onCreate();

	@Override
	public void onCallAudioStateChanged(CallAudioState audioState) {
		super.onCallAudioStateChanged(audioState);
		native_onCallAudioStateChanged(audioState);
	}

	private void native_onCallAdded(Call call) {
		Instance.Audio.onSystemCallAdded(call);
	}

	private void native_onCallAudioStateChanged(CallAudioState audioState) {
		Instance.Audio.onSystemAudioStateChanged(audioState);
	}

	protected boolean isCallStateActive(int state) {
		// Any other state counts as active here, so a ringing or dialing call is forwarded.
		return state != Call.STATE_NEW && state != Call.STATE_SELECT_PHONE_ACCOUNT && state != Call.STATE_PULLING_CALL;
	}
}
