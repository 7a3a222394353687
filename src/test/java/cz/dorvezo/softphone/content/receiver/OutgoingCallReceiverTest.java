/*
 * Tests how the app intercepts numbers dialled through the system's phone app. This depends on two
 * settings: an on switch and the dial action to take. systemDials sends the system's ordered
 * outgoing call broadcast with the number as the initial result data, and a final receiver reads
 * the result data left after all receivers ran. A null result means the app cleared it and took
 * the call itself.
 */
package cz.dorvezo.softphone.content.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cz.dorvezo.app.Provisioned;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.util.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallReceiverTest
{
	/**
	 * The system's phone app dials the number.
	 *
	 * @return the number that the system then calls, null when the call was taken from it
	 */
	private static String systemDials(String number)
	{
		Context context = RuntimeEnvironment.getApplication();
		// A one-element array lets the anonymous receiver hand its value back, since it can only
		// capture effectively final locals.
		String[] called = new String[1];
		context.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null,
				new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent intent)
					{
						called[0] = getResultData();
					}
				}, null, Activity.RESULT_OK, number, null);
		// Idling delivers the broadcast to every receiver, the final one included, before the
		// result is read.
		ShadowLooper.idleMainLooper();
		return called[0];
	}

	@Test
	public void systemDialledCallsAreTakenOnlyOnceTurnedOnButNotTheAppsOwnCellularCall() throws Exception
	{
		Provisioned.start("");
		SoftphoneGuiContext settings = SoftphoneGuiContext.instance();
		settings.catchNewNativeOutgoingCallAction.set(DialAction.VOICE_CALL.id);
		systemDials("+420200");
		// With an action chosen but interception not enabled, the app places no call.
		assertEquals(0, Instance.Calls.getNonTerminalCount());

		settings.catchNewNativeOutgoingCall.set("enabled");
		assertNull(systemDials("+420200"));
		assertEquals(1, Instance.Calls.getNonTerminalCount());

		// a cellular call chosen for them goes on in the phone app
		settings.catchNewNativeOutgoingCallAction.set(DialAction.GSM_CALL.id);
		// With the cellular action the number passes through to the phone app unchanged, and no
		// app call is added.
		assertEquals("+420250", systemDials("+420250"));
		assertEquals(1, Instance.Calls.getNonTerminalCount());
		settings.catchNewNativeOutgoingCallAction.set(DialAction.VOICE_CALL.id);

		// After the app starts its own cellular call to a number, the system broadcast for that
		// number is left alone.
		Utils.performCallAction("+420300", DialActionSet.dialActionSetForDialAction(DialAction.GSM_CALL), "test", null);
		systemDials("+420300");
		assertEquals(1, Instance.Calls.getNonTerminalCount());
	}

	@Test
	public void providerTurnsInterceptionOnFromTheFirstStart() throws Exception
	{
		// Provisioning XML sets both settings, so interception works without any local change.
		Provisioned.start("", "<gui><catchNewNativeOutgoingCall>enabled</catchNewNativeOutgoingCall>"
				+ "<catchNewNativeOutgoingCallAction>voice_call</catchNewNativeOutgoingCallAction></gui>");
		systemDials("+420200");
		assertEquals(1, Instance.Calls.getNonTerminalCount());
	}
}
