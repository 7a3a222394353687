package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.CheatSheet;
import cz.dorvezo.util.ViewUtil;

/**
 * View that contains all basic information about a call. This UI component can
 * be used by multiple screens so that the user always see the same basic
 * information and must not relearn where is each bit of information located
 * based on screen.
 */
public class CallInfoView extends RelativeLayout {

	public enum StreamType {
		AUDIO, VIDEO
	}

	private boolean mIsConferenceMode;
	private ImageView mInfoView;
	private ImageView mEnergyBars;
	private ImageView mSwapCallView;
	private TextView mHoldTextView;
	private TextView mHdTextView;
	private TextView mNameView;
	private TextView mIncomingAccountTitle;
	private Chronometer mCallElapsedTimeView;
	private Chronometer mCallRecordingView;
	private boolean mIsRecordingTimeStarted;
	private TextView mNumberView;
	private TextView mRateTextView;
	private SecurityStatus mSecurityStatus;
	private SecurityLockView mAudioStreamView;
	private SecurityLockView mVideoStreamView;

	public ImageView getSwapCallView() {
		return mSwapCallView;
	}

	/**
	 * Indexed by the scaled energy level. setEnergyBars accepts only 0 to 4, matching this array's
	 * length.
	 */
	private int[] mBarsIndicator = { R.drawable.bar_0, R.drawable.bar_1, R.drawable.bar_2, R.drawable.bar_3, R.drawable.bar_4 };
	
	public CallInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.call_info, this);

		mNameView = findViewById(R.id.name_field);
		mNumberView = findViewById(R.id.number_field);
		mIncomingAccountTitle = findViewById(R.id.incoming_account_title);
		mCallElapsedTimeView = findViewById(R.id.call_time);

		mCallRecordingView = findViewById(R.id.recording_time);

		mHoldTextView = findViewById(R.id.hold_view);
		mInfoView = findViewById(R.id.call_info);
		mHdTextView = findViewById(R.id.hd_voice);
		// Show a cheat sheet on long click
		CheatSheet.setup(mInfoView);
		mEnergyBars = findViewById(R.id.energy_bars);
		mSwapCallView = findViewById(R.id.swap_call);
		mRateTextView = findViewById(R.id.call_rate);
		
		mAudioStreamView = findViewById(R.id.audio_secure_layout);
		mVideoStreamView = findViewById(R.id.video_secure_layout);

		mAudioStreamView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showSecureInfo(StreamType.AUDIO);
			}
		});

		mVideoStreamView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showSecureInfo(StreamType.VIDEO);
			}
		});

		mCallRecordingView.setFormat(context.getString(R.string.record_time));
	}


	/**
	 * Conference mode hides the elapsed time and switches the name, number and account title to
	 * the conference text sizes.
	 */
	public void setConferenceMode(boolean isConferenceMode) {
		mIsConferenceMode = isConferenceMode;
		
		//Adjust text sizes
		Resources res = getResources();
		if(mIsConferenceMode) {
			mCallElapsedTimeView.setVisibility(View.GONE);
			mNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.call_name_text_size_conference));
			mNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.call_number_text_size_conference));
			mIncomingAccountTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.call_number_text_size_conference));
		}
		else {
			mCallElapsedTimeView.setVisibility(View.VISIBLE);
			mNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.call_name_text_size_normal));
			mNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.call_number_text_size_normal));
			mIncomingAccountTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.call_number_text_size_normal));
		}
	}
	
	
	/**
	 * Trigger the elapsed time counting widget using the given base time.
	 * In conference mode the elapsed time widget is stopped instead.
	 * 
	 * @param chronometerElapsedAtEventStart
	 *            , number of elapsed milliseconds since boot during the event
	 *            start.
	 */
	public void startEventElapsedTime(long chronometerElapsedAtEventStart) {
	
		if(!mIsConferenceMode) {
			setElapsedTimeVisibility(View.VISIBLE);
			// Chronometer counts from a base in SystemClock.elapsedRealtime time, so the caller
			// must pass a value from that clock.
			mCallElapsedTimeView.setBase(chronometerElapsedAtEventStart);
			mCallElapsedTimeView.start();
		}
		else {
			stopEventElapsedTime();
		}
	}

	/**
	 * Stop the elapsed time counting widget and reset the widget text to be an empty string.
	 */
	public void stopEventElapsedTime() {	
		mCallElapsedTimeView.stop();
		// Clears the last shown value so it does not reappear frozen when the view is shown again.
		mCallElapsedTimeView.setText("");
		setElapsedTimeVisibility(View.GONE);
	}


	private void setElapsedTimeVisibility(int aVisibility) {
		mCallElapsedTimeView.setVisibility(aVisibility);
	}
	
	public void setUsername(String aUsername) {
		mNameView.setText(aUsername);
	}

	public void setUserNumber(String aUserNumber) {
		mNumberView.setText(aUserNumber);
	}

	public void setIncomingAccountTitle(String accountTitle) {
		mIncomingAccountTitle.setText(accountTitle);
	}

	public void setRecordingBaseTime(long recordingBaseTime) {
		mCallRecordingView.setVisibility(View.VISIBLE);
		mCallRecordingView.setBase(recordingBaseTime);
	}


	/**
	 * Start the call recording time view.
	 *
	 * @param startTime number of milliseconds of the event started
	 */
	public void startRecordingTime(long startTime) {
		// The flag keeps repeated calls from resetting the base, so the recording time keeps
		// running from the first start.
		if (!mIsRecordingTimeStarted) {
			setRecordingBaseTime(startTime);
			mCallRecordingView.start();
			mIsRecordingTimeStarted = true;
		}
	}

	/**
	 * Stop the call recording time view.
	 * @param visibility for the view
	 */
	public void stopRecordingTime(int visibility) {
		mCallRecordingView.stop();
		mCallRecordingView.setVisibility(visibility);
		// Clearing the flag lets the next startRecordingTime set a new base.
		mIsRecordingTimeStarted = false;
	}

	/**
	 * Decide if display High definition text when call is hd.
	 * @param isHdCall flag to determine if call is hd or not
	 * */
	public void displayIfCallHd(boolean isHdCall) {
		mHdTextView.setVisibility(isHdCall ? View.VISIBLE : View.GONE);
	}


	/**
	 * Update the hold state label, showing the mixing state for conferences
	 * whose member calls differ in hold state.
	 * @param callholdstate
	 */
	public void changeHoldState(Call.HoldStates callholdstate) {
		String holdStateMessage;

		String confEvent = Instance.Calls.Conferences.get(CallUtil.sSelectedEvent);
		int confSize = Instance.Calls.Conferences.getSize(confEvent);

		//Get the conference's hold state instead, if conference.
		if(confSize > 1 && CallUtil.sConferenceSelected){
			//We're in a conference call, show mixing state if any call's hold state differs, otherwise show default hold state
			boolean allCallsHaveSameHoldState = true;

			//Check each member call's hold state.
			CallEvent[] members = Instance.Calls.Conferences.getCalls(confEvent);
			// Each member is compared with the passed state, not with the other members. Any
			// difference in local or remote state shows the mixing label.
			Call.HoldStates comparisonState = callholdstate;//The state we're comparing to
			for(CallEvent e : members) {
				Call.HoldStates memberHoldState = Instance.Calls.isHeld(e);
				if((memberHoldState.local != comparisonState.local) || (memberHoldState.remote != comparisonState.remote)) {
					allCallsHaveSameHoldState = false;
					break;
				}
			}
			if(!allCallsHaveSameHoldState) {
				holdStateMessage = getResources().getString(R.string.lbl_mixing);
			}
			else {
				holdStateMessage = getHoldStateLabel(callholdstate);
			}

		} else {
			//we're not a call in conference...show the default message
			holdStateMessage = getHoldStateLabel(callholdstate);
		}
		mHoldTextView.setText(holdStateMessage);

		// show/hide elapsed time when going between holding and active state
		boolean visibility = holdStateMessage.length() > 0? true : false;
		mHoldTextView.setVisibility(visibility ? View.VISIBLE : View.GONE);
		mCallElapsedTimeView.setVisibility(visibility ? View.GONE : View.VISIBLE);
	}

	/**
	 * Gets the hold state of the call.
	 * @param aHoldStates
	 * @return the hold state message
	 */
	public String getHoldStateLabel(Call.HoldStates aHoldStates){
		// Local hold is checked first, so a call held on both sides shows on_hold.
		if(aHoldStates.local == Call.HoldState.Held) {
			return getResources().getString(R.string.on_hold);
		}
		else if(aHoldStates.remote == Call.HoldState.Held) {
			return getResources().getString(R.string.placed_on_hold);
		}
		//This is for calls that are not on hold
		return "";
	}

	/**
	 * Handle the call security icon used in the call controls screen top bar,
	 * updating the audio and video stream security lock views.
	 *
	 * @param securityStatus
	 * @param displayWarringIcon
	 */
	public void handleSecurity(SecurityStatus securityStatus, boolean displayWarringIcon) {
		if (securityStatus == null
				|| securityStatus.audio != null && securityStatus.audio.state == SecurityStatus.State.Unencrypted) {
			// do nothing
			return;
		}

		// showSecureInfo reads this field. It is stored only after the early return above.
		mSecurityStatus = securityStatus;

		// Use call security only for audio or video security states.
		if (securityStatus.audio != null && securityStatus.audio.active) {
			handleSecurity(securityStatus.audio, mAudioStreamView,
					displayWarringIcon);
		}
		if (securityStatus.video != null && securityStatus.video.active) {
			handleSecurity(securityStatus.video, mVideoStreamView,
					displayWarringIcon);
		}
	}

	/**
	 * Update the security icons helping to know if call security is activate.
	 *
	 * @param stream for audio or video stream
	 * @param streamView for update stream view for audio and video
	 * @param displayWarringIcon
	 */
	public void handleSecurity(SecurityStatus.Stream stream, SecurityLockView streamView,
			boolean displayWarringIcon) {
		int resIcon;
		boolean isZrtp = false;
		// The MITM icons apply only to ZRTP streams whose zrtp data flags a MITM. All other
		// streams use the plain lock or unlock icon based on the encryption state.
		if (stream.keyExchange == SecurityStatus.KeyExchange.ZRTP
				&& stream.zrtp != null && stream.zrtp.mitm) {
			isZrtp = true;
		}
		if (isZrtp) {
			// Without the warning flag or cache data, a MITM stream gets the plain lock icon.
			if (displayWarringIcon && stream.zrtp.cache != null) {
				// 0x10 marks a trusted MITM in the ZRTP cache flags
				if ((stream.zrtp.cache.flags & 0x10) != 0) {
					resIcon = R.drawable.locked_green_m;
				} else {
					resIcon = R.drawable.locked_red_m;
				}
			} else {
				resIcon = R.drawable.locked;
			}
		} else {
			if (stream.state == SecurityStatus.State.Encrypted) {
				resIcon = R.drawable.locked;
			} else {
				resIcon = R.drawable.unlocked;
			}
		}

		// Get a short security acronym for display
		streamView.setSecurityText(getText(stream.keyExchange));
		streamView.setSecureImage(resIcon);
		streamView.setVisibility(VISIBLE);
	}

	private String getText(SecurityStatus.KeyExchange keyexchange) {
		// A null key exchange is shown as None, as is any value not listed below.
		if (keyexchange == null) {
			keyexchange = SecurityStatus.KeyExchange.None;
		}
		String str;
		switch (keyexchange) {
		case ZRTP:
			str = SecurityStatus.KeyExchange.ZRTP.toString();
			break;
		case SDES:
			str = SecurityStatus.KeyExchange.SDES.toString();
			break;
		case DTLS:
			str = SecurityStatus.KeyExchange.DTLS.toString();
			break;
		default:
			str = SecurityStatus.KeyExchange.None.toString();
			break;
		}
		return str;
	}

	public void setOnCallInfoClickListener(View.OnClickListener aListener) {
		mInfoView.setOnClickListener(aListener);
	}

	private void setEnergyBars(int aEnergy) {
		// Out-of-range levels leave the previous image in place.
		if (aEnergy < 0 || aEnergy > 4)
			return;
		mEnergyBars.setImageDrawable(DrawableUtil.getRtlMirroredDrawable(AndroidUtil.getDrawable(mBarsIndicator[aEnergy])));
		mEnergyBars.setContentDescription("" + aEnergy);		
	}

	private void setEnergy() {
		// Polls every 250 ms while a non-terminal call exists and an event is selected. Otherwise
		// the bars are hidden and polling stops.
		if (Instance.Calls.getNonTerminalCount() > 0 && CallUtil.sSelectedEvent != null) {
			float energy = Instance.Calls.getIncomingAudioEnergy(CallUtil.sSelectedEvent);
			setEnergyBars(getScaledEnergy(energy));
			AndroidUtil.handler.postDelayed(mEnergyRunnable, 250);
		} else {
			stopEnergyRunnable();
		}
	}

	/**
	 * Show energy bars.
	 */
	public void startEnergyRunnable() {
		mEnergyBars.setVisibility(View.VISIBLE);
		setEnergy();
	}

	/**
	 * Stop showing energy bars
	 */
	public void stopEnergyRunnable() {
		mEnergyBars.setVisibility(View.GONE);
		// Removes every pending post of the runnable, including chains started by repeated
		// startEnergyRunnable calls.
		AndroidUtil.handler.removeCallbacks(mEnergyRunnable);
	}

	Runnable mEnergyRunnable = new Runnable() {
		public void run() {
			setEnergy();
		}
	};

	private int getScaledEnergy(float energy) {
		// Energies below 1e-6 show no bars.
		if (energy < 0.000001f) 
			return 0;
		// Maps energy to bars by log10/4 + 4, truncated. For example, 1.0 gives 4, 0.001 gives
		// 3.25 and so 3, and 1e-6 gives 2.5 and so 2. Energy of 1e4 or more gives 5 or above,
		// which setEnergyBars ignores.
		double level = Math.log10(energy) / 4.0;
		return (int) (level + 4.0);
	}

	private void showSecureInfo(StreamType aStreamType) {
		String mitmSAS;
		SecurityStatus.Stream stream = mSecurityStatus.audio;
		if (stream == null || stream.zrtp == null) {
			// Only a ZRTP stream has a SAS, e.g. none for SDES or DTLS.
			mitmSAS = "";
		} else if (!stream.zrtp.confirmInfoValid) {
			// An unconfirmed SAS taken from the MITM is wrapped in parentheses to set it apart.
			mitmSAS = "(" + stream.zrtp.confirmInfoFromMitmSas + ")";
		} else {
			mitmSAS = stream.zrtp.confirmInfoSas;
		}

		showSecureInfo(aStreamType == StreamType.AUDIO ? mSecurityStatus.audio
				: mSecurityStatus.video,
				mitmSAS,
				aStreamType == StreamType.AUDIO ? R.string.audio_stream
						: R.string.video_stream);
	}
	
	// show SAS string
	private void showSecureInfo(SecurityStatus.Stream stream, String mitmSAS,
			int titleResId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(titleResId);

		boolean isNewSas = stream.zrtp != null && !stream.zrtp.confirmInfoValid;
		StringBuffer sb = new StringBuffer();
		// For a new SAS the text is at least "()", so a length over 2 means there is a SAS inside
		// the parentheses.
		if ((isNewSas && mitmSAS.length() > 2)
				|| (!isNewSas && !TextUtils.isEmpty(mitmSAS))) {
			sb.append(mitmSAS).append("\n");
		}

		if (stream.keyExchange == SecurityStatus.KeyExchange.ZRTP
				&& CallUtil.sSelectedEvent != null
				&& CallUtil.isZrtpCallerIdFeatureOn(CallUtil.sSelectedEvent)) {
			String callerid = Instance.Security.ZRTP
					.getCallerId(CallUtil.sSelectedEvent);
			if (TextUtils.isEmpty(callerid)) {
				callerid = AndroidUtil.getString(R.string.unknown_party);
			}
			sb.append(callerid).append("\n");
		}
		if (stream.zrtp != null && stream.zrtp.mitm && CallUtil.isZrtpMitmInAccount()) {
			// This is the same 0x10 cache flag tested when choosing the MITM icon; with no cache
			// data the MITM is not trusted.
			if (stream.zrtp.cache != null && (stream.zrtp.cache.flags & 0x10) != 0) {
				sb.append(AndroidUtil.getString(R.string.pbx_trusted));
			} else {
				sb.append(AndroidUtil.getString(R.string.pbx_untrusted));
			}
			sb.append("\n");
		}

		sb.append(stream.cipherSuite.description);
		builder.setMessage(sb.toString());
		builder.setPositiveButton(R.string.ok, null);
		AlertDialog alert = builder.create();		
		ViewUtil.setDialogShowListener(alert);
		alert.show();
	}
	/**
	 * Set the call rate text; the rate view is hidden when the text is null.
	 *
	 * @param text to set on the rate text view
	 */
	public void setRateText(String text) {
		if (text != null) {
			mRateTextView.setText(text);
			mRateTextView.setVisibility(VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the space, so the surrounding layout does not shift
			// when the rate disappears.
			mRateTextView.setVisibility(INVISIBLE);
		}
	}
}
