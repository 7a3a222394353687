/*
 * Dialog fragment showing details of the call in CallUtil.sSelectedEvent: state, account and
 * called label. For events of type 1 it also shows codec, signal bars, network interface, jitter,
 * packet loss and round-trip time. refresh runs when the dialog is created and posts itself again
 * every 1000 ms on the shared handler until onDismiss removes it. As a call-state listener it
 * closes itself when told that the call has ended in one of the listed states.
 */
package cz.dorvezo.softphone.call;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CodecInfo;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.ViewUtil;

public class CallInfoDialog extends DialogFragment implements Listeners.OnCallStateChanged {
	private CallInfoItem mSignalStrengthView;
	private CallInfoItem mCallStateView;
	private CallInfoItem mNetworkView;
	private CallInfoItem mCodecView;
	private CallInfoItem mAccountView;
	private CallInfoItem mCalledLabelView;
	private CallInfoItem mJitterView;
	private CallInfoItem mPacketLossView;
	private CallInfoItem mRoundTripTimeView;
	/**
	 * The same Runnable instance must be kept so onDismiss can remove exactly what refresh posted.
	 */
	final Runnable mRefereshRunnable = this::refresh;
	/**
	 * Starts at -1 so the first refresh with any other type applies the row visibility.
	 */
	private int mLastCallType = -1;

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle state) {
		super.onCreate(state);
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final LayoutInflater inflater = LayoutInflater.from(getContext());

		View customLayout = inflater.inflate(R.layout.call_info_screen, null);
		mSignalStrengthView = customLayout.findViewById(R.id.signal_strength);
		mCallStateView = customLayout.findViewById(R.id.call_state);
		mNetworkView = customLayout.findViewById(R.id.network);
		mCodecView = customLayout.findViewById(R.id.codecs);
		mAccountView = customLayout.findViewById(R.id.account);
		mCalledLabelView = customLayout.findViewById(R.id.called_label);
		mJitterView = customLayout.findViewById(R.id.jitter);
		mPacketLossView = customLayout.findViewById(R.id.packet_loss);
		mRoundTripTimeView = customLayout.findViewById(R.id.round_trip_time);

		// Fills the views before the dialog is built and starts the one-second refresh loop.
		refresh();

		builder.setView(customLayout);
		builder.setPositiveButton(AndroidUtil.getString(R.string.lbl_close), (dialog, which) -> dialog.dismiss());

		AlertDialog alertDialog = builder.create();
		ViewUtil.setDialogShowListener(alertDialog);

		return alertDialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Without this, refresh would keep posting itself after the dialog is gone.
		AndroidUtil.handler.removeCallbacks(mRefereshRunnable);
		super.onDismiss(dialog);
	}

	@Override
	public void onCallStateChanged(@NonNull CallEvent event, @NonNull Call.State state) {
		// Only these ending states close the dialog; any other state leaves it open.
		switch (state) {
			case Busy:
			case Terminated:
			case IncomingMissed:
			case IncomingRejected:
			case Error:
			case Unauthorized:
			case IncomingForwarded:
			case IncomingAnsweredElsewhere:
				this.dismiss();
				break;
		}
	}

	public void refresh() {
		// Returning here skips the postDelayed at the end, so the refresh loop stops while no call
		// is selected.
		if (CallUtil.sSelectedEvent == null) {
			return;
		}
		CallEvent event = CallUtil.sSelectedEvent;
		setCallState(event);
		mAccountView.setInfoText(event.getAccountName());
		String calledLabel = event.getAttribute(CallUtil.CALLED_LABEL);
		// An empty label leaves the row's existing text as it is.
		if (!TextUtils.isEmpty(calledLabel))
			mCalledLabelView.setInfoText(calledLabel);

		int type = event.getType();
		// Only type 1 events read statistics; for other types these rows are hidden by
		// updateViewsForEventType.
		if (type == 1) {
			Call.Statistics statistics = Instance.Calls.getStatistics(event);
			setCodec(event);
			// maxJitter is rounded to the nearest integer by adding .5 and truncating, e.g. 79.6
			// becomes 80.
			setBars(signalBarsFromPacketLoss(statistics.jitterBufferPacketLossPercentage, (int) (statistics.maxJitter + .5)));
			String networkInterfaceName = Types.getString(event.transients.get("netInterfaceName"));
			mNetworkView.setInfoText(!TextUtils.isEmpty(networkInterfaceName) ? networkInterfaceName : getString(R.string.lbl_na));
			mNetworkView.setInfoContentDescription(
					TextUtils.isEmpty(networkInterfaceName) ? getString(R.string.lbl_na_cd) : networkInterfaceName);
			// Integer division by 1000, e.g. 23750 is shown as "23 ms".
			mJitterView.setInfoText(String.format(LocaleUtil.getDefaultFormatLocale(), "%d ms", statistics.meteredNetworkJitter / 1000L));
			mPacketLossView.setInfoText(getString(R.string.pkt_loss_info, statistics.jitterBufferPacketLossPercentage));
			// A negative average round-trip time is treated as unknown and shown as not available.
			mRoundTripTimeView.setInfoText(statistics.avgRoundTripTimeInMilliseconds >= 0 ?
					String.format(LocaleUtil.getDefaultFormatLocale(), "%1d ms", statistics.avgRoundTripTimeInMilliseconds)
					: getString(R.string.lbl_na));
			mRoundTripTimeView.setInfoContentDescription(
					statistics.avgRoundTripTimeInMilliseconds >= 0 ?
							String.format(LocaleUtil.getDefaultFormatLocale(), "%1d ms", statistics.avgRoundTripTimeInMilliseconds)
							: getString(R.string.lbl_na_cd));
		}

		// Visibility is recomputed only when the event type changes between refreshes.
		if (type != mLastCallType) {
			mLastCallType = type;
			updateViewsForEventType(type);
		}

		AndroidUtil.handler.postDelayed(mRefereshRunnable, 1000);
	}

	private void updateViewsForEventType(final int eventType) {
		final int visibility = eventType == 1 ? View.VISIBLE : View.GONE;

		mJitterView.setVisibility(visibility);
		mPacketLossView.setVisibility(visibility);
		mRoundTripTimeView.setVisibility(visibility);
		mCodecView.setVisibility(visibility);
		mNetworkView.setVisibility(visibility);
		mSignalStrengthView.setVisibility(visibility);
	}

	private void setCallState(CallEvent event) {
		Call.State callState = Instance.Calls.getState(CallUtil.sSelectedEvent);
		Call.HoldStates holdStates = Instance.Calls.isHeld(event);
		// Local hold takes precedence over remote hold; with neither, the state enum's name is
		// shown.
		if (holdStates.local == Call.HoldState.Held) {
			mCallStateView.setInfoText(getString(R.string.on_hold));
		} else if (holdStates.remote == Call.HoldState.Held) {
			mCallStateView.setInfoText(getString(R.string.placed_on_hold));
		} else {
			mCallStateView.setInfoText(callState.toString());
		}
	}

	private void setCodec(@NonNull CallEvent event) {
		String codecName = null;
		// Audio and video codecs are each looked up; when both are found they are joined as
		// "audio/video", otherwise whichever one exists is shown.
		Json codecs = event.transients.get("codecs");
		if (codecs != null) {
			Json audio = codecs.asDict().get("audio");
			if (audio != null) {
				codecName = getCodec(audio, Instance.System.getAudioCodecs());
			}
			Json video = codecs.asDict().get("video");
			if (video != null) {
				String videoCodec = getCodec(video, Instance.System.getVideoCodecs());
				if (codecName == null) codecName = videoCodec;
				else if (videoCodec != null) codecName = String.format("%s/%s", codecName, videoCodec);
			}
		}
		if (codecName == null) {
			mCodecView.setInfoText(getString(R.string.lbl_na));
			mCodecView.setInfoContentDescription(getString(R.string.lbl_na_cd));
		} else {
			mCodecView.setInfoText(codecName);
			mCodecView.setInfoContentDescription(codecName);
		}
	}

	@Nullable
	private String getCodec(@NonNull Json audio, @NonNull CodecInfo[] codecInfos) {
		// The outgoing payload number is compared as a string, and the first matching codec's
		// short name wins; no match returns null.
		String payloadNumber = Types.getString(audio.asDict().get("out"));
		for (CodecInfo codecInfo : codecInfos) {
			if (codecInfo.payloadNumber.equals(payloadNumber)) {
				return codecInfo.displayNameShort;
			}
		}
		return null;
	}

	/**
	 * Worked example: 10% loss and maxJitter 85 give 85/40 + 10/5 = 2 + 2 = 4, which is 3 bars.
	 * Ratings 0–1 give 5 bars, 2–3 give 4, 5 gives 2, and 6 or more give 1. Exactly 100% loss
	 * gives 0 bars.
	 */
	private int signalBarsFromPacketLoss(int packetLossPercentage, int maxJitter) {
		if (packetLossPercentage == 100) {
			return 0;
		} else {
			int rating = maxJitter / 40 + packetLossPercentage / 5;
			if (rating < 2) {
				return 5;
			}
			if (rating < 4) {
				return 4;
			}
			if (rating < 5) {
				return 3;
			}
			if (rating < 6) {
				return 2;
			}
			return 1;
		}
	}

	public void setBars(int b) {
		int iconResource;

		// Counts outside 0 to 5 fall to the exclamation icon.
		switch (b) {
			case 5:
				iconResource = R.drawable.signal5;
				break;
			case 4:
				iconResource = R.drawable.signal4;
				break;
			case 3:
				iconResource = R.drawable.signal3;
				break;
			case 2:
				iconResource = R.drawable.signal2;
				break;
			case 1:
				iconResource = R.drawable.signal1;
				break;
			case 0:
				iconResource = R.drawable.signal0;
				break;
			default:
				iconResource = R.drawable.ico_excl;
		}


		// The bar count is passed as text along with the icon.
		mSignalStrengthView.setInfoDrawable(iconResource, String.valueOf(b));
	}
}
