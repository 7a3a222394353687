package cz.dorvezo.libsoftphone.internal;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.telecom.Call;

import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;

/**
 * Requires API 23 or later.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class CallCallback extends Call.Callback {

	@NonNull
	private CallEvent mEvent;

	/**
	 * Private with no factory here, so Java code in this class never creates instances.
	 */
	private CallCallback(@NonNull CallEvent event) {
		mEvent = event;
	}

	// Forwards call state changes to the engine
	@Override
	public void onStateChanged(@NonNull Call call, int state) {
		super.onStateChanged(call, state);
		// The engine gets no call or state and reads them itself.
		onStateChanged();
	}

	/**
	 * Reports the call's state as the engine holds it to the app's observer.
	 */
	private void onStateChanged() {
		Application.listeners.onCallStateChanged(mEvent, Instance.Calls.getState(mEvent));
	}

}
