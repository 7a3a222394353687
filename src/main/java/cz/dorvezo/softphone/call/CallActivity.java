/*
 * Drives the call screen for CallUtil.sSelectedEvent. It registers with Application.listeners in
 * onCreate and unregisters in onDestroy. Every engine state report, new intent and many clicks end
 * in updateCallControls, which reads the selected call from the engine and redraws all views from
 * one CallStates built by getCallStates. The intent's event id changes the selection only by
 * switching to that call's conference. Button handlers act through Instance.Calls and CallUtil.
 * Those that change only local state redraw at once, and the screen finishes when no call is
 * selected.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import java.util.EnumSet;
import java.util.Set;

import cz.dorvezo.ali.Json;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.data.call.CallStates;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.Tab;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.service.VideoService;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.MenuPopup;

/**
 * The screen of the selected call: who it is with and its state on top, the call's controls, the
 * in-call keypad and the answer, reject and hang-up buttons at the bottom. It follows the engine's
 * reports and closes once no call is left.
 */
public class CallActivity extends Activity implements Listeners.OnCallStateChanged, BottomSheetControlsView.OnClickListener,
		CallControlsView.CallControlListener, CallActionsView.CallActionsListener, MenuPopup.OnMenuItemClickListener
{
	/**
	 * This intent extra holds the CallEvent's event id. A missing extra reads as 0 in
	 * showIntentCall.
	 */
	public static final String EXTRA_EVENT_ID = "eventId";
	/** the transient of a call that holds when this screen saw it answered, on the elapsed-time clock */
	private static final String CONNECTED_AT = "connectedAt";

	private TopView mTopView;
	private TextView mStateView;
	private CallControlsView mCallControlsView;
	private KeypadView mKeypadView;
	private DtmfView mDtmfView;
	private BottomSheetControlsView mBottomSheet;
	private VideoView mVideoView;
	/** whether the selected call's video has been set up on this screen */
	private boolean mVideoShown;
	/**
	 * Holds the digits sent as DTMF on this screen, which the DTMF view shows. The cross clears
	 * this text, but the digits already sent to the engine stay sent.
	 */
	@NonNull private final StringBuilder mDtmf = new StringBuilder();
	/**
	 * True when the top view and the call controls give way to video. onFullScreenClicked toggles
	 * it, and it is forced on when video first appears.
	 */
	private boolean mFullScreen;

	public static void startCallActivity(@NonNull Context context, @NonNull CallEvent event)
	{
		// FLAG_ACTIVITY_NEW_TASK lets the screen be started from a context that is not an
		// activity.
		Intent intent = new Intent(context, CallActivity.class)
				.setAction(Intent.ACTION_MAIN)
				.putExtra(EXTRA_EVENT_ID, event.getEventId())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_screen);
		mTopView = findViewById(R.id.top_view);
		mStateView = findViewById(R.id.call_state);
		mCallControlsView = findViewById(R.id.call_controls);
		mKeypadView = findViewById(R.id.keypad_view);
		mDtmfView = findViewById(R.id.dtmf_view);
		mBottomSheet = findViewById(R.id.bottom_sheet);
		mVideoView = findViewById(R.id.video_view);

		mBottomSheet.setOnClickListener(this);
		mCallControlsView.setCallControlListener(this);
		// The keypad is only shown or hidden here. Its digits go out through sendDtmf.
		mCallControlsView.setOnKeypadButtonClickListener(v -> mKeypadView.setVisibility(View.VISIBLE));
		mKeypadView.setOnDismissClickedListener(v -> mKeypadView.setVisibility(View.GONE));
		// Each digit view carries its character as its tag, and only the first char of the tag's
		// string form is sent.
		mKeypadView.setOnDigitsClickListener(v -> sendDtmf(String.valueOf(v.getTag()).charAt(0)));
		mDtmfView.setOnCrossClickedListener(() -> mDtmf.setLength(0));
		mTopView.setFragmentManager(getSupportFragmentManager());
		mTopView.setOnFullScreenClickListener(this);
		// Tapping the video toggles full screen, the same as the full-screen button.
		mVideoView.setOnClickListener(v -> onFullScreenClicked());
		mTopView.setOnMenuItemClickListener(this);
		mTopView.setOnCallInfoClickListener(v -> new CallInfoDialog().show(getSupportFragmentManager(), "callInfo"));

		// Registering comes before showIntentCall, so state reports from then on reach
		// onCallStateChanged.
		Application.listeners.register(this);
		showIntentCall();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// setIntent makes getIntent return the new intent, which showIntentCall reads.
		setIntent(intent);
		showIntentCall();
	}

	/**
	 * Selects the call that the intent names.
	 */
	private void showIntentCall()
	{
		// The repository is refreshed first, so that getCallById and sSelectedEvent reflect the
		// engine's current calls.
		CallUtil.onRespositoryChanged();
		// A missing extra gives id 0. An id of no known call gives null, which leaves the
		// selection as it is.
		CallEvent event = CallUtil.getCallById(getIntent().getLongExtra(EXTRA_EVENT_ID, 0));
		String conference = event == null ? null : Instance.Calls.Conferences.get(event);
		// The code switches only when the named call's conference differs from the selected
		// call's. For example, with conference "a" selected, an intent for a call in "b" switches
		// to "b". A call with no conference name leaves the selection alone.
		if (conference != null && !conference.equals(Instance.Calls.Conferences.get(CallUtil.sSelectedEvent)))
			CallUtil.switchCall(conference);
		updateCallControls();
	}

	@Override
	protected void onDestroy()
	{
		Application.listeners.unregister(this);
		// Stops the call info view's energy updates so they don't go on after the screen is gone.
		mTopView.getCallInfoView().stopEnergyRunnable();
		super.onDestroy();
	}

	@Override
	public void onCallStateChanged(@NonNull CallEvent event, @NonNull Call.State state)
	{
		// Every report refreshes the repository and redraws, whichever call the report concerns.
		CallUtil.onRespositoryChanged();
		updateCallControls();
	}

	/**
	 * @return the controls that the call offers in its state
	 */
	@NonNull
	static CallStates getCallStates(@NonNull CallEvent event)
	{
		// The flags fall into three groups by state: pending incoming, terminal, and anything else
		// as a call in progress. Every flag not set below keeps its CallStates default.
		CallStates states = new CallStates();
		Call.State state = Instance.Calls.getState(event);
		if (state == Call.State.IncomingTrying || state == Call.State.IncomingRinging || state == Call.State.IncomingIgnored)
		{
			states.answer = true;
			states.answer_video = Instance.Calls.offersIncomingVideo(event);
			// An ignored call can still be answered or rejected, but not ignored again.
			states.ignore = state != Call.State.IncomingIgnored;
			states.reject = true;
			states.forward = CallUtil.isFullCallControl();
		}
		else if (state.isTerminal())
		{
			states.close = true;
			// Retry dials the remote user again, and it is offered only for outgoing calls.
			states.retry = event.getDirection() == CallEvent.DIRECTION_OUTGOING;
		}
		else
		{
			states.hangup = true;
			boolean established = state == Call.State.Established;
			states.hold = established;
			states.record = established && !SoftphoneGuiContext.instance().recordingDisabled.get();
			states.conference = established && CallUtil.isConference();
			states.transfer = established && CallUtil.isFullCallControl();
			// Switch needs at least two groups of calls that are not terminal. For example, two
			// calls in separate groups give 2 > 1.
			states.switchButton = CallUtil.getGroupsWithNonTerminalCallsCount() > 1;
			// This needs an attended-transfer redirect in progress and a selected call that is not
			// the one being transferred, compared by event id. That holds on the consultation
			// call.
			states.attTransfer = established && CallUtil.getRedirectMode() == CallUtil.REDIRECT_ATT_TRANSFER
					&& CallUtil.getRedirectEvent() != null && CallUtil.getRedirectEvent().getEventId() != event.getEventId();
		}
		return states;
	}

	@Override
	public void updateCallControls()
	{
		CallEvent event = CallUtil.sSelectedEvent;
		// No selected call means nothing is left to show, so the screen finishes.
		if (event == null)
		{
			finishCallScreen();
			return;
		}
		Call.State state = Instance.Calls.getState(event);
		CallStates states = getCallStates(event);
		mTopView.setCallUsername(CallUtil.getUserName(event.getRemoteUser()));
		mTopView.setCallNumber(event.getRemoteUser().getTransportUri());
		mTopView.setIncomingAccountTitle(event.getAccountName());
		mTopView.setConferenceMode(CallUtil.sConferenceSelected);
		mTopView.changeHoldState(Instance.Calls.isHeld(event));
		mTopView.changeMuteState(Instance.Audio.isMicrophoneMute());
		mTopView.setCallAudioRouteIcon(Instance.Audio.getCallAudioRoute());
		// Video counts only on an established call that has it.
		boolean video = state == Call.State.Established && Instance.Calls.hasVideo(event);
		if (video && !mVideoShown)
		{
			// Video starts in full screen, with the camera the engine uses and a menu to change it;
			// the menu is made before the call actions show it.
			mVideoShown = true;
			mFullScreen = true;
			mTopView.adjustMenu(getCameraPositions());
			startService(new Intent(this, VideoService.class));
		}
		mTopView.updateCallActions(states);
		mTopView.displayIfCallHd(CallUtil.callUsesHDAudio(event));
		// A pending incoming call, where answer is offered, gets the incoming layout of the top
		// view. Every other state gets the outgoing one.
		mTopView.adjustViewHeight(states.answer ? TopView.TransitionType.IncomingNoTransition : TopView.TransitionType.OutgoingNoTransition);
		// State labels are looked up by name. For example, IncomingRinging gives
		// call_state_incomingringing. With no such string resource the id is 0 and the raw enum
		// name is shown.
		int label = Utils.getStringResIdByName("call_state_" + state.name().toLowerCase(java.util.Locale.ROOT));
		mStateView.setText(label != 0 ? getString(label) : state.name());
		if (state == Call.State.Established)
		{
			// The connect time is stored on the call itself. Reopening the screen or switching
			// calls therefore keeps the elapsed timer counting from when this screen first saw the
			// call established.
			if (!event.transients.containsKey(CONNECTED_AT))
				event.transients.put(CONNECTED_AT, new Json(SystemClock.elapsedRealtime()));
			// The value was stored as a long from elapsedRealtime, which is what the cast expects.
			mTopView.startCallElapsedTime((Long) event.transients.get(CONNECTED_AT).getValue());
			mTopView.getCallInfoView().startEnergyRunnable();
		}
		else
		{
			mTopView.stopCallElapsedTime();
			mTopView.getCallInfoView().stopEnergyRunnable();
		}
		if (Instance.Calls.isRecording(event).recording)
			mTopView.startRecordingTime(SystemClock.elapsedRealtime());
		else
			mTopView.stopRecordingTime(View.GONE);
		mVideoView.setVisibility(video ? View.VISIBLE : View.GONE);
		if (video)
			mVideoView.setIncomingCall(event);
		mTopView.onIncomingVideoFlowChanged(video);
		// The top view gets the full-screen flag. The call controls show only for a call in
		// progress outside full screen.
		mTopView.setViewVisibility(mFullScreen);
		mCallControlsView.setVisibility(states.hangup && !mFullScreen ? View.VISIBLE : View.GONE);
		mCallControlsView.updateControls(event, states);
		mBottomSheet.updateControls(states);
		mBottomSheet.setFullScreenMode(mFullScreen);
	}

	@Override
	public void finishCallScreen()
	{
		// Redraws can reach this more than once while the screen closes, and the check keeps
		// finish to a single call.
		if (!isFinishing())
			finish();
	}

	private void sendDtmf(char digit)
	{
		// Digits typed with no selected call are dropped: they are neither sent nor shown.
		if (CallUtil.sSelectedEvent == null)
			return;
		Instance.Calls.sendDtmf(CallUtil.sSelectedEvent, digit);
		mDtmf.append(digit);
		mDtmfView.setText(mDtmf.toString());
	}

	/**
	 * Opens the keypad to dial the other party of a transfer, a forward or a second call.
	 */
	private void openKeypad()
	{
		// Asks HomeActivity to show a tab, naming the keypad by the id that ACTION_SHOW_TAB
		// requests use.
		startActivity(new Intent(this, HomeActivity.class)
				.setAction(HomeActivity.ACTION_SHOW_TAB)
				.putExtra(HomeActivity.EXTRA_TAB_ID, Tab.KEYPAD.id));
	}

	/**
	 * @return whether another call may be placed; if not, a dialog says so
	 */
	private boolean canAddCall()
	{
		// Groups of live calls are counted against the limit. For example, with a limit of 2 and
		// two groups, 2 < 2 fails and the dialog shows.
		if (CallUtil.getGroupsWithNonTerminalCallsCount() < CallUtil.getMaxAllowedCalls())
			return true;
		new CallTransferDialog().setTitle(R.string.lbl_add_call).setContent(R.string.max_calls_reached)
				.show(getSupportFragmentManager(), "maxCalls");
		return false;
	}

	@Override
	public void onAnswerClicked()
	{
		// This answers with audio only. The video variant below differs only in the second
		// DesiredMedia flag.
		Instance.Calls.answerIncoming(CallUtil.sSelectedEvent, new Call.DesiredMedia(true, false));
	}

	@Override
	public void onAnswerVideoClicked()
	{
		Instance.Calls.answerIncoming(CallUtil.sSelectedEvent, new Call.DesiredMedia(true, true));
	}

	@Override
	public void onIgnoreClicked()
	{
		Instance.Calls.ignoreIncoming(CallUtil.sSelectedEvent);
	}

	@Override
	public void onRejectClicked()
	{
		// Rejecting an incoming call is done by hanging it up.
		Instance.Calls.hangUp(CallUtil.sSelectedEvent);
	}

	@Override
	public void onForwardClicked()
	{
		CallUtil.beginRedirect(CallUtil.REDIRECT_FORWARD);
		openKeypad();
	}

	@Override
	public void onRetryClicked()
	{
		CallEvent event = CallUtil.sSelectedEvent;
		// The ended call is closed before the same remote user is dialled again on the same
		// account.
		Instance.Calls.close(event);
		Instance.Calls.dial(event.getRemoteUser().getTransportUri(), event.getAccountId(), false);
	}

	@Override
	public void onCloseClicked()
	{
		Instance.Calls.close(CallUtil.sSelectedEvent);
		CallUtil.onRespositoryChanged();
		// Closing changes the call list without a state report, so the repository is refreshed and
		// the screen redrawn here. If that was the last call, the screen finishes.
		updateCallControls();
	}

	@Override
	public void onHangupClicked()
	{
		// Hangs up each call that Conferences.getCalls gives for the selected call, so a
		// conference ends as a whole.
		for (CallEvent event : Instance.Calls.Conferences.getCalls(CallUtil.sSelectedEvent))
			Instance.Calls.hangUp(event);
	}

	@Override
	public void onSwitchClicked()
	{
		CallUtil.switchCall();
		updateCallControls();
	}

	@Override
	public void onMuteClicked()
	{
		// Mute is toggled from the engine's current state, not from a local flag. The screen then
		// redraws because no call state changes.
		Instance.Audio.setMicrophoneMute(!Instance.Audio.isMicrophoneMute());
		updateCallControls();
	}

	@Override
	public void onFullScreenClicked()
	{
		mFullScreen = !mFullScreen;
		updateCallControls();
	}

	/**
	 * @return where the device has cameras
	 */
	@NonNull
	private static Set<CameraInfo.Position> getCameraPositions()
	{
		// The EnumSet holds each position once, so two back cameras give one Back entry. Any
		// facing other than front counts as back.
		Set<CameraInfo.Position> positions = EnumSet.noneOf(CameraInfo.Position.class);
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		for (int id = 0; id < android.hardware.Camera.getNumberOfCameras(); id++)
		{
			android.hardware.Camera.getCameraInfo(id, info);
			positions.add(info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT ? CameraInfo.Position.Front : CameraInfo.Position.Back);
		}
		return positions;
	}

	/**
	 * Hands the camera to the engine; the video service captures it from then on.
	 */
	private void useCamera(@Nullable CameraInfo.Position camera)
	{
		Instance.Video.setCamera(camera);
		// The service is started after each camera change. Starting a service that is already
		// running delivers another start to it.
		startService(new Intent(this, VideoService.class));
	}

	@Override
	public void onCameraClicked()
	{
		// Any camera other than front, including none, switches to front.
		useCamera(Instance.Video.getCamera() == CameraInfo.Position.Front ? CameraInfo.Position.Back : CameraInfo.Position.Front);
	}

	@Override
	public void onMenuItemClick(int itemId)
	{
		// Item ids other than the two camera ids give a null camera.
		useCamera(itemId == TopView.MENU_FRONT_CAMERA ? CameraInfo.Position.Front
				: itemId == TopView.MENU_REAR_CAMERA ? CameraInfo.Position.Back : null);
	}

	/**
	 * No call agrees on ZRTP with the engine here, so the ZRTP panel never opens: its buttons
	 * only close it.
	 */
	@Override
	public void onVerifiedClicked()
	{
		mBottomSheet.hideZrtpViews();
	}

	@Override
	public void onToggleEnrollmentClicked()
	{
		mBottomSheet.hideZrtpViews();
	}

	@Override
	public void onDismissClicked()
	{
		mBottomSheet.hideZrtpViews();
	}

	@Override
	public void onZrtpCliClicked()
	{
		mBottomSheet.hideZrtpViews();
	}

	@Override
	public void onCancelTransferClicked()
	{
		CallEvent consultation = CallUtil.sSelectedEvent;
		// The selected call is hung up only when it is not the call being transferred, so
		// cancelling from the original call keeps that call.
		if (consultation != null && consultation != CallUtil.getRedirectEvent())
			Instance.Calls.hangUp(consultation);
		CallUtil.cancelRedirect();
		updateCallControls();
	}

	@Override
	public void onAttendedTransferClicked()
	{
		CallUtil.attendedTransfer();
		// The redirect state is finished after the transfer is requested.
		CallUtil.finishRedirect();
	}

	@Override
	public void onHoldClicked()
	{
		CallEvent event = CallUtil.sSelectedEvent;
		// When a conference is selected as a whole, hold changes which conference is active. If it
		// is the active one, the active conference becomes null; otherwise it becomes active. The
		// redraw is done here. A single call instead toggles its local hold in the engine.
		if (CallUtil.isConference(event) && CallUtil.sConferenceSelected)
		{
			String conference = Instance.Calls.Conferences.get(event);
			Instance.Calls.Conferences.setActive(conference.equals(Instance.Calls.Conferences.getActive()) ? null : conference);
			updateCallControls();
		}
		else
			Instance.Calls.setHeld(event, Instance.Calls.isHeld(event).local != Call.HoldState.Held);
	}

	@Override
	public void onRecordClicked()
	{
		CallEvent event = CallUtil.sSelectedEvent;
		// Recording toggles from the engine's current recording state.
		Instance.Calls.record(event, !Instance.Calls.isRecording(event).recording);
	}

	@Override
	public void onTransferClicked()
	{
		CallUtil.beginRedirect(CallUtil.REDIRECT_TRANSFER);
		openKeypad();
	}

	/**
	 * With a second call going on, the selected call is connected with it; else the keypad dials
	 * the second call, which is then transferred or cancelled from the bottom buttons.
	 */
	@Override
	public void onAttTransferClicked()
	{
		// More than one established SIP call means the second call already exists, so the transfer
		// is made at once.
		if (CallUtil.getEstablishedSipCallCount() > 1)
			CallUtil.attendedTransfer();
		else if (canAddCall())
		{
			CallUtil.beginRedirect(CallUtil.REDIRECT_ATT_TRANSFER);
			openKeypad();
		}
	}

	/**
	 * With one call, the keypad dials another; with two, they are joined into a conference.
	 */
	@Override
	public void onJoinClicked()
	{
		// Two or more conference groups are joined. With only one group, another call has to be
		// placed first, within the call limit.
		if (CallUtil.sConferences.size() > 1)
		{
			CallUtil.join();
			updateCallControls();
		}
		else if (canAddCall())
			openKeypad();
	}

	@Override
	public void onSplitClicked()
	{
		// The split is followed at once by a redraw.
		CallUtil.split();
		updateCallControls();
	}
}
