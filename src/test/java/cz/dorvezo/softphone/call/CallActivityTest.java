/*
 * Drives CallActivity against the Instance engine, with the remote side played through
 * Instance.Remote. The tests cover an outgoing call's controls, answering or rejecting incoming
 * calls, transfer, joining and splitting two calls under a limit on concurrent calls, the app
 * chooser for SHOW_OPTIONS, and video with camera switching and full screen. setUp provisions the
 * app afresh before each test. The helpers open the screen for a call's event id and idle the main
 * looper after each click, so posted UI updates land before assertions.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;


import cz.dorvezo.app.Application;
import cz.dorvezo.app.Provisioned;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.internal.video.VideoRendererThread;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.service.VideoService;
import cz.dorvezo.softphone.util.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest
{
	@Before
	public void setUp() throws Exception
	{
		Provisioned.start("");
	}

	private static Intent intent(CallEvent event)
	{
		// The screen finds its call through EXTRA_EVENT_ID.
		return new Intent(RuntimeEnvironment.getApplication(), CallActivity.class).putExtra(CallActivity.EXTRA_EVENT_ID, event.getEventId());
	}

	private static CallActivity open(CallEvent event)
	{
		CallActivity activity = Robolectric.buildActivity(CallActivity.class, intent(event)).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static void click(CallActivity activity, int id)
	{
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Call controls are compound views whose clickable part is the inner _action_btn, so the click
	 * goes there.
	 */
	private static void clickControl(CallActivity activity, int id)
	{
		activity.findViewById(id).findViewById(R.id._action_btn).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String text(android.app.Activity root, int id)
	{
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Finds an action button by its label. Labels follow state, for example Mute then Unmute, so a
	 * lookup also checks the state. A missing label throws an AssertionError naming it.
	 */
	private static Button action(CallActivity activity, String label)
	{
		ViewGroup actions = activity.findViewById(R.id.call_actions);
		for (int i = 0; i < actions.getChildCount(); i++)
			if (((Button) actions.getChildAt(i)).getText().toString().equals(label))
				return (Button) actions.getChildAt(i);
		throw new AssertionError(label);
	}

	@Test
	public void placedCallIsControlledFromTheScreen()
	{
		CallEvent call = Instance.Calls.dial("sip:200@example.test", "a1", false);
		CallActivity activity = open(call);
		assertEquals("sip:200@example.test", text(activity, R.id.number_field));
		// Before the remote side answers, the screen shows Calling… with a hang-up button.
		assertEquals("Calling…", text(activity, R.id.call_state));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.hangup_btn).getVisibility());

		Instance.Remote.answer(call);
		ShadowLooper.idleMainLooper();
		assertEquals("Connected", text(activity, R.id.call_state));
		// An audio-only call hides both the video view and the Video action.
		assertEquals(View.GONE, activity.findViewById(R.id.video_view).getVisibility());
		assertEquals(View.GONE, action(activity, "Video").getVisibility());

		clickControl(activity, R.id.hold_btn);
		assertEquals(Call.HoldState.Held, Instance.Calls.isHeld(call).local);
		assertEquals("On hold", text(activity, R.id.hold_view));
		clickControl(activity, R.id.hold_btn);
		assertEquals(Call.HoldState.None, Instance.Calls.isHeld(call).local);

		action(activity, "Mute").performClick();
		// Mute turns on the system microphone mute and relabels the button Unmute, which the next
		// line clicks to undo.
		assertTrue(((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute());
		action(activity, "Unmute").performClick();

		action(activity, "Phone").performClick();
		ShadowLooper.idleMainLooper();
		AudioRouteSelectionDialog routes = (AudioRouteSelectionDialog) activity.getSupportFragmentManager().findFragmentByTag("audioRoute");
		ListView list = (ListView) routes.getView();
		// Picks row 1 of the route list, which must select the speaker.
		list.performItemClick(list.getChildAt(1), 1, 1);
		ShadowLooper.idleMainLooper();
		assertEquals(AudioRoute.Speaker, Instance.Audio.getCallAudioRoute());
		// The lookup throws unless the route button now reads Speaker.
		action(activity, "Speaker");

		clickControl(activity, R.id.keypad_btn);
		// The in-call keys are found by their tag, so "1" and "#" must both reach the remote side
		// and the DTMF display.
		activity.findViewById(R.id.incall_keys).findViewWithTag("1").performClick();
		activity.findViewById(R.id.incall_keys).findViewWithTag("#").performClick();
		assertEquals("1#", Instance.Remote.receivedDtmf(call));
		assertEquals("1#", text(activity, R.id.calldmtf));

		click(activity, R.id.hangup_btn);
		assertEquals(0, Instance.Calls.getNonTerminalCount());
		// Hanging up leaves no live calls and closes the screen.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void incomingCallOpensTheScreenRingingAndIsAnsweredOrRejected()
	{
		CallEvent call = Instance.Remote.call("a1", "sip:300@example.test", "Carol", false);
		// The incoming call starts the call screen by itself, before the test opens one.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
		CallActivity activity = open(call);
		assertEquals("Carol", text(activity, R.id.name_field));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.answer_btn).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.reject_btn).getVisibility());

		click(activity, R.id.answer_btn);
		assertEquals(Call.State.Established, Instance.Calls.getState(call));
		assertEquals(View.GONE, activity.findViewById(R.id.answer_btn).getVisibility());

		// A second call rings while the first is established, and rejecting it declines it.
		CallEvent second = Instance.Remote.call("a1", "sip:301@example.test", null, false);
		CallActivity secondScreen = open(second);
		click(secondScreen, R.id.reject_btn);
		assertEquals(CallEvent.Result.Declined, second.getResult());
	}

	@Test
	public void transferHandsTheCallToTheDialledNumber()
	{
		// The business setting is switched on before the call is placed.
		SoftphoneGuiContext.instance().isBusiness.set(1);
		CallEvent call = Instance.Calls.dial("sip:200@example.test", "a1", false);
		Instance.Remote.answer(call);
		CallActivity activity = open(call);

		clickControl(activity, R.id.transfer_btn);
		// Transfer opens HomeActivity to pick a target. The next single-tap dial action then
		// becomes the transfer target and ends the original call.
		assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		Utils.performCallAction("sip:400@example.test", DialActionSet.dialActionSetForSingleTap(), "keypad", null);
		ShadowLooper.idleMainLooper();

		assertEquals(Call.State.Terminated, Instance.Calls.getState(call));
		assertEquals(0, Instance.Calls.getNonTerminalCount());
		assertEquals("sip:400@example.test", Instance.Remote.transferTarget(call));
	}

	@Test
	public void secondCallIsJoinedAndSplit()
	{
		SoftphoneGuiContext.instance().isBusiness.set(1);
		CallEvent first = Instance.Calls.dial("sip:200@example.test", "a1", false);
		Instance.Remote.answer(first);
		// The controller is kept so the screen can be recreated and handed a new intent.
		ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class, intent(first)).setup();
		CallActivity activity = screen.get();

		// with no room for another call, join says so, also on the screen made again
		Instance.preferences.maxNumberOfConcurrentCalls.set(1);
		// With a limit of one and one call up, join shows the maxCalls dialog.
		clickControl(activity, R.id.join_btn);
		// Recreating the screen checks that the dialog comes back with its message.
		activity = screen.recreate().get();
		DialogFragment full = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("maxCalls");
		assertEquals(activity.getString(R.string.max_calls_reached), ((TextView) full.getView().findViewById(R.id.content)).getText().toString());
		full.dismiss();
		// Raising the limit to two lets join go on to pick a second call.
		Instance.preferences.maxNumberOfConcurrentCalls.set(2);

		clickControl(activity, R.id.join_btn);
		assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		CallEvent second = Instance.Calls.dial("sip:201@example.test", "a1", false);
		// The new intent moves the screen to the second call. Answering it puts the first on hold,
		// and a switch button appears.
		screen.newIntent(intent(second));
		Instance.Remote.answer(second);
		ShadowLooper.idleMainLooper();
		assertEquals(Call.HoldState.Held, Instance.Calls.isHeld(first).local);
		assertEquals("sip:201@example.test", text(activity, R.id.number_field));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.switch_btn).getVisibility());

		click(activity, R.id.switch_btn);
		assertEquals("sip:200@example.test", text(activity, R.id.number_field));

		// Joining merges the calls into a conference of two and takes the first off hold; split
		// then leaves each call alone.
		clickControl(activity, R.id.join_btn);
		assertEquals(2, Instance.Calls.Conferences.getSize(first));
		assertEquals(Call.HoldState.None, Instance.Calls.isHeld(first).local);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.split_btn).getVisibility());

		clickControl(activity, R.id.split_btn);
		assertEquals(1, Instance.Calls.Conferences.getSize(first));
		assertEquals(1, Instance.Calls.Conferences.getSize(second));
	}

	@Test
	public void showOptionsOffersTheAppsThatCall() throws Exception
	{
		// CALL_PHONE is granted so the chosen app can be started with ACTION_CALL.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
		// with no default dialer set
		Utils.performCallAction("+420200", DialActionSet.dialActionSetForDialAction(DialAction.SHOW_OPTIONS), "test", null);
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		OutgoingCallDialog dialog = Robolectric.buildActivity(OutgoingCallDialog.class, chooser).setup().get();
		ListView apps = dialog.findViewById(R.id.appList);
		// The apps are looked up on a worker thread.
		for (int i = 0; i < 100 && apps.getAdapter() == null; i++)
		{
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		// After up to about two seconds of polling, the list's first app must be this app's
		// package.
		assertEquals(dialog.getPackageName(), ((android.content.pm.ApplicationInfo) apps.getAdapter().getItem(0)).packageName);

		// Clicks position 0 with no view, which starts ACTION_CALL aimed at that package.
		apps.performItemClick(null, 0, 0);
		Intent call = shadowOf(dialog).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The + of the number is percent-encoded as %2B in the tel URI.
		assertEquals("tel:%2B420200", call.getData().toString());
		assertEquals(dialog.getPackageName(), call.getPackage());
	}

	@Test
	public void videoCallShowsTheRemoteVideoAndSendsTheChosenCamera() throws Exception
	{
		// Registers a front and a back camera, each under an id equal to its facing constant, so
		// the last opened id can be compared with those constants.
		for (int facing : new int[] {android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT, android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK})
		{
			android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
			info.facing = facing;
			ShadowCamera.addCameraInfo(facing, info);
		}
		// The last argument true makes the incoming call a video call.
		CallEvent call = Instance.Remote.call("a1", "sip:300@example.test", "Carol", true);
		CallActivity activity = open(call);
		click(activity, R.id.answer_video_btn);
		assertEquals(View.VISIBLE, action(activity, "Video").getVisibility());
		assertTrue(rendererRuns(true));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.video_view).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.full_screen_controls).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_btn).getVisibility());

		// Runs the VideoService start the activity requested, with start id 1; it must open the
		// front camera first.
		VideoService service = Robolectric.buildService(VideoService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1).get();
		assertEquals(android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
		// The service's private camera is read by reflection so a preview frame can be pushed
		// through its callback.
		android.hardware.Camera camera = ReflectionHelpers.getField(service, "mCamera");
		long frames = Instance.Remote.receivedVideoFrames();
		shadowOf(camera).invokePreviewCallback(new byte[] {1, 2, 3});
		// One preview frame must raise the remote side's received video frame count by exactly
		// one.
		assertEquals(frames + 1, Instance.Remote.receivedVideoFrames());

		action(activity, "Video").performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(TopView.MENU_REAR_CAMERA));
		// Choosing the rear camera starts the service again; that second command must move the
		// engine and the opened camera to the back.
		Robolectric.buildService(VideoService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 2);
		assertEquals(CameraInfo.Position.Back, Instance.Video.getCamera());
		assertEquals(android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());

		// a tap on the video leaves full screen, the button goes back to it
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.call_actions).getVisibility());
		// In full screen the call actions are INVISIBLE; a tap on the video shows them and the
		// call controls again.
		click(activity, R.id.video_view);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.call_actions).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.call_controls).getVisibility());
		action(activity, "Full screen").performClick();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.call_actions).getVisibility());

		Instance.Remote.hangUp(call);
		// After the remote hang-up, the renderer thread must stop within the polling window.
		assertTrue(rendererRuns(false));
	}

	/**
	 * @return whether the video renderer's thread runs as expected, within a second
	 */
	private static boolean rendererRuns(boolean expected) throws InterruptedException
	{
		// Tries up to 50 times with 20 ms sleeps, about one second, idling the main looper each
		// time. It returns true as soon as the presence of a VideoRendererThread matches expected,
		// and false if it never does.
		for (int i = 0; i < 50; i++)
		{
			ShadowLooper.idleMainLooper();
			if (Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread instanceof VideoRendererThread) == expected)
				return true;
			Thread.sleep(20);
		}
		return false;
	}
}
