/*
 * In-call controls panel that inflates a pager holding keypad, hold, record, transfer, attended
 * transfer, join and split buttons, jitter and packet-loss labels, and two volume-boost sliders.
 * Button clicks are routed to a CallControlListener set through setCallControlListener. The caller
 * drives updateControls with the current CallEvent and its CallStates flags. That method sets
 * which buttons show, the hold color, the record animation, the join button's title and icon, and
 * the network statistics text. The sliders read and write the microphone and playback boost values
 * held in GuiContext.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.call.CallStates;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.widget.BaseSlider;
import cz.dorvezo.widget.ContinuousSlider;

import java.util.ArrayList;

public class CallControlsView extends RelativeLayout {
	private CallControlListener mCallControlListener;

	/**
	 * Placeholder with an empty body; setOnKeypadButtonClickListener replaces it on the keypad
	 * button.
	 */
	View.OnClickListener mKeypadClickListener = v -> {

	};
	/**
	 * Hold, record, join and split call mCallControlListener without a null check, so
	 * setCallControlListener must run before those buttons can be clicked; the two transfer
	 * listeners below check for null.
	 */
	View.OnClickListener mHoldClickListener = v -> mCallControlListener.onHoldClicked();
	View.OnClickListener mRecordClickListener = v -> mCallControlListener.onRecordClicked();
	View.OnClickListener mTransferClickListener = v -> {
		if (mCallControlListener != null)
			mCallControlListener.onTransferClicked();
	};
	View.OnClickListener mAttTransferClickListener = v -> {
		if (mCallControlListener != null)
			mCallControlListener.onAttTransferClicked();
	};
	View.OnClickListener mJoinClickListener = v -> mCallControlListener.onJoinClicked();
	View.OnClickListener mSplitClickListener = v -> mCallControlListener.onSplitClicked();
	private TextView mJitterView;
	private TextView mPacketLossView;
	private CallControlButton mButtonKeypad;
	private CallControlButton mHoldButton;
	private CallControlButton mRecordButton;
	private CallControlButton mTransferButton;
	private ViewPager mPager;
	private CallControlButton mJoinButton;
	private CallControlButton mSplitButton;
	private CallControlButton mAttTransferButton;
	private FrameLayout mJoinSplitView;
	private int mRecordButtonColor;

	public CallControlsView(@NonNull Context context, @NonNull AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.call_controls, this);

		mPager = findViewById(R.id.pager);
		// The adapter is built right after inflation so it picks up the pager's child views as
		// inflated from XML.
		mPager.setAdapter(new WorkspaceAdapter(mPager));

		mJitterView = findViewById(R.id.jitter);
		mPacketLossView = findViewById(R.id.packet_loss);
		mButtonKeypad = findViewById(R.id.keypad_btn);
		mHoldButton = findViewById(R.id.hold_btn);
		mRecordButton = findViewById(R.id.recording_btn);
		mTransferButton = findViewById(R.id.transfer_btn);
		mJoinButton = findViewById(R.id.join_btn);
		mSplitButton = findViewById(R.id.split_btn);
		mAttTransferButton = findViewById(R.id.att_transfer_btn);
		mJoinSplitView = findViewById(R.id.join_split_view);

		mButtonKeypad.setOnClickListener(mKeypadClickListener);
		mHoldButton.setOnClickListener(mHoldClickListener);
		mRecordButton.setOnClickListener(mRecordClickListener);
		mTransferButton.setOnClickListener(mTransferClickListener);
		mAttTransferButton.setOnClickListener(mAttTransferClickListener);
		mJoinButton.setOnClickListener(mJoinClickListener);
		mSplitButton.setOnClickListener(mSplitClickListener);

		// Cached so startRecordButtonAnimation can animate toward the record color.
		mRecordButtonColor = AndroidUtil.getColor(R.color.record_color);

		// Join gets alpha 153 (255 × 0.6, truncated), lower than the BUTTON_ALPHA it set on
		// itself.
		DrawableUtil.setButtonAlpha(mJoinButton, (int) (255 * 0.6));

		setUpSeekBars();
	}

	public void setUpSeekBars() {
		ContinuousSlider inputBoost = findViewById(R.id.input_boost_seek_bar);
		ContinuousSlider outputBoost = findViewById(R.id.output_boost_seek_bar);
		// Either slider may be absent from the inflated layout, and a missing slider is simply
		// skipped.
		if (inputBoost != null) {
			inputBoost.setMax(15);
			// Slider positions 0..15 map to boost values -7..8
			inputBoost.setProgress(GuiContext.instance().volumeBoostMicrophone.get() + 7);
			inputBoost.setOnProgressChangeListener(new BaseSlider.OnProgressChangeListener() {
				@Override
				public void onProgressChanged(BaseSlider slider, float progress, boolean fromUser) {
					// Float progress is truncated before the offset, e.g. 10.9 becomes 10 and is
					// stored as a boost of 3.
					GuiContext.instance().volumeBoostMicrophone.set((int) progress - 7);
				}

				@Override
				public void onStartTracking(BaseSlider slider) {
				}

				@Override
				public void onStopTracking(BaseSlider slider) {
				}
			});
		}
		if (outputBoost != null) {
			outputBoost.setMax(15);
			// Same offset of 7 as the microphone slider: a stored playback boost of 0 puts the
			// slider at position 7.
			outputBoost.setProgress(GuiContext.instance().volumeBoostPlayback.get() + 7);
			outputBoost.setOnProgressChangeListener(new BaseSlider.OnProgressChangeListener() {
				@Override
				public void onProgressChanged(BaseSlider slider, float progress, boolean fromUser) {
					GuiContext.instance().volumeBoostPlayback.set((int) progress - 7);
				}

				@Override
				public void onStartTracking(BaseSlider slider) {
				}

				@Override
				public void onStopTracking(BaseSlider slider) {
				}
			});
		}
	}

	public interface CallControlListener {
		void updateCallControls();

		void finishCallScreen();

		void onHoldClicked();

		void onRecordClicked();

		void onTransferClicked();

		void onAttTransferClicked();

		void onJoinClicked();

		void onSplitClicked();
	}

	/**
	 * Applies the given top margin to this view and to the transfer, join, split and
	 * attended transfer buttons.
	 *
	 * @param topMargin Top margin of control view placed above this
	 */
	public void setMargins(int topMargin) {
		((LinearLayout.LayoutParams) getLayoutParams()).topMargin = topMargin;

		setMargins(mTransferButton.getLayoutParams(), topMargin);
		setMargins(mJoinButton.getLayoutParams(), topMargin);
		setMargins(mSplitButton.getLayoutParams(), topMargin);
		setMargins(mAttTransferButton.getLayoutParams(), topMargin);
	}

	/**
	 * Picks the overload by the runtime type of the params; params of any other type are left
	 * unchanged.
	 */
	private void setMargins(ViewGroup.LayoutParams obj, int topMargin) {
		if (obj instanceof RelativeLayout.LayoutParams) {
			setMargins((RelativeLayout.LayoutParams) obj, topMargin);
		}
		if (obj instanceof FrameLayout.LayoutParams) {
			setMargins((FrameLayout.LayoutParams) obj, topMargin);
		}
	}

	private void setMargins(RelativeLayout.LayoutParams obj, int topMargin) {
		obj.topMargin = topMargin;
	}

	private void setMargins(FrameLayout.LayoutParams obj, int topMargin) {
		obj.topMargin = topMargin;
	}

	public void updateControls(CallEvent event, CallStates callStates) {
		// Without states nothing is updated, not even the statistics.
		if (callStates == null)
			return;

		if (callStates.hold) {
			boolean held;
			// For a selected conference, held means no conference is active; otherwise it is the
			// local hold state of this call.
			if (CallUtil.isConference(event) && CallUtil.sConferenceSelected)
				held = Instance.Calls.Conferences.getActive() == null;
			else
				held = Instance.Calls.isHeld(event).local == Call.HoldState.Held;

			changeHoldState(held);
		}

		if (callStates.record) {
			changeRecordState(Instance.Calls.isRecording(event));
		} else {
			// When recording is unavailable, any running record animation is stopped.
			stopRecordButtonAnimation();
		}

		// This visibility is overridden below whenever the conference flag is set.
		mJoinButton.setVisibility(callStates.conference ? VISIBLE : GONE);

		// With two or more entries in sConferences the button offers merging; with one or none it
		// offers adding a call.
		if (CallUtil.sConferences.size() > 1)
			changeTitleAndIcon(mJoinButton, R.string.lbl_join, R.drawable.ic_call_merge_48dp);
		else
			changeTitleAndIcon(mJoinButton, R.string.lbl_add_call, R.drawable.ic_add_white_48dp);

		if (callStates.conference) {
			boolean isConference = CallUtil.isConference(CallUtil.sSelectedEvent);
			// When conferencing is allowed, split and join are exclusive: split shows if the
			// selected event is a conference, join shows otherwise.
			mSplitButton.setVisibility(isConference ? VISIBLE : GONE);
			mJoinButton.setVisibility(isConference ? GONE : VISIBLE);
		}

		mRecordButton.setVisibility(callStates.record ? VISIBLE : GONE);
		// Transfer buttons become INVISIBLE rather than GONE, so they keep their space in the
		// layout.
		mTransferButton.setVisibility(callStates.transfer ? VISIBLE : INVISIBLE);
		mAttTransferButton.setVisibility(callStates.transfer ? VISIBLE : INVISIBLE);

		if (event != null) {

			Call.Statistics statistics = Instance.Calls.getStatistics(event);

			// The metered jitter is divided by 1000 and truncated toward zero, e.g. 23750 becomes
			// 23.
			int jitterValue = (int) (statistics.meteredNetworkJitter / 1000.0);

			// Only values 1 to 999 are shown as numbers; 0 (a raw value under 1000) or 1000 and
			// above show the not-available label.
			String jitterText = jitterValue > 0 && jitterValue < 1000
					? String.format(LocaleUtil.getDefaultFormatLocale(), "%d ", jitterValue)
					: AndroidUtil.getString(R.string.lbl_na);

			mJitterView.setText(AndroidUtil.getString(
					R.string.lbl_jitter_template, AndroidUtil.getString(R.string.lbl_jitter),
					jitterText));

			mPacketLossView.setText(AndroidUtil.getString(
					R.string.lbl_packet_loss_template,
					AndroidUtil.getString(R.string.lbl_packet_loss),
					statistics.jitterBufferPacketLossPercentage
			));
		}
	}

	public void changeHoldState(final Call.HoldStates holdStates) {
		changeHoldState(holdStates.local == Call.HoldState.Held);
	}

	public void changeHoldState(final boolean held) {
		// A held call paints the hold button with its pressed color; otherwise it goes back to the
		// resting color.
		int buttonColor = held ? mHoldButton.getPressedColor() : mHoldButton.getColor();
		mHoldButton.setButtonBackground(buttonColor);
	}

	public void setCallControlListener(CallControlListener callControlListener) {
		mCallControlListener = callControlListener;
	}

	public void setOnKeypadButtonClickListener(final View.OnClickListener onClickListener) {
		// A null listener dims the keypad button to half alpha and makes it unclickable.
		mButtonKeypad.setAlpha(onClickListener == null ? .5f : 1f);
		mButtonKeypad.setClickable(onClickListener != null);
		mButtonKeypad.setOnClickListener(onClickListener);
	}

	public void stopRecordButtonAnimation() {
		mRecordButton.stopBackgroundAnimation();
	}

	public void startRecordButtonAnimation() {
		mRecordButton.playBackgroundAnimation(mRecordButtonColor);
	}

	private void changeTitleAndIcon(@NonNull final CallControlButton callControlButton,
									int titleResId,
									int drawableResId) {
		final String title = AndroidUtil.getString(titleResId);
		callControlButton.setContentDescription(title);
		callControlButton.setActionTitle(title);
		callControlButton.setActionDrawable(AndroidUtil.getDrawable(drawableResId));
	}

	public void changeRecordState(Call.RecordingStatus recordingStatus) {
		if (recordingStatus.recording)
			startRecordButtonAnimation();
		else
			stopRecordButtonAnimation();
	}

	/**
	 * Pager adapter whose pages are the pager's existing child views, captured once at
	 * construction instead of created on demand.
	 */
	public static final class WorkspaceAdapter extends PagerAdapter {
		private final ArrayList<View> mViews;

		public WorkspaceAdapter(ViewPager pager) {
			final int childCount = pager.getChildCount();
			mViews = new ArrayList<>(childCount);
			for (int i = 0; i < childCount; ++i) {
				View view = pager.getChildAt(i);
				// Each page is tagged with its index in the pager.
				view.setTag(i);
				mViews.add(view);
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = mViews.get(position);
			// The view is already a child of the pager, so it is only made visible and returned,
			// not added to the container.
			view.setVisibility(VISIBLE);
			return view;
		}

		@Override
		public int getCount() {
			return mViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// A page matches only the exact view instance returned by instantiateItem.
			return view == obj;
		}
	}
}
