/*
 * Follows the web callback path. The auto-answer settings screen first asks for the app to become
 * the default dialer. Once it is, its switch turns auto-answer on. A WEB_CALLBACK dial action then
 * opens the WebCallbackActivity countdown. The callback that arrives next is answered without any
 * tap, and the countdown screen finishes.
 */
package cz.dorvezo.softphone.app;

import android.content.Context;
import android.content.Intent;
import android.telecom.TelecomManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


import cz.dorvezo.app.Application;
import cz.dorvezo.app.Provisioned;
import cz.dorvezo.forms.activity.WebCallbackAutoAnswerActivity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.util.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebCallbackActivityTest
{
	@Test
	public void webCallbackCountsDownAndAnswersTheCallback() throws Exception
	{
		Provisioned.start("");
		Context context = RuntimeEnvironment.getApplication();
		WebCallbackAutoAnswerActivity settings = Robolectric.buildActivity(WebCallbackAutoAnswerActivity.class).setup().get();
		// with no default dialer yet, the app asks to be it
		settings.findViewById(R.id.dialer).performClick();
		// The first click must ask the system, through a result-returning activity, to change the
		// default dialer.
		assertEquals(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER, shadowOf(settings).getNextStartedActivityForResult().intent.getAction());
		// Making this package the default dialer plays the part of the user accepting that
		// request.
		shadowOf((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).setDefaultDialerPackage(context.getPackageName());
		// With the app now the default dialer, the switch turns auto-answer on.
		settings.findViewById(R.id.switch_bar).performClick();
		assertTrue(SoftphoneGuiContext.instance().webCallbackAutoAnswer.get());

		// Dials the number with the web-callback action from source "test"; the last argument is
		// null.
		Utils.performCallAction("+420500", DialActionSet.dialActionSetForDialAction(DialAction.WEB_CALLBACK), "test", null);
		ShadowLooper.idleMainLooper();
		Intent waiting = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WebCallbackActivity.class.getName(), waiting.getComponent().getClassName());
		WebCallbackActivity countdown = Robolectric.buildActivity(WebCallbackActivity.class, waiting).setup().get();

		// The callback arrives from a different number than the one dialled and must still be
		// answered.
		CallEvent callback = Instance.Remote.callback("a1", "+420999");
		ShadowLooper.idleMainLooper();
		assertEquals(Call.State.Established, Instance.Calls.getState(callback));
		assertTrue(countdown.isFinishing());
	}
}
