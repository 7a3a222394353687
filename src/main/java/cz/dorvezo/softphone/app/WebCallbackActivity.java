/*
 * Shows a waiting dialog with a countdown and, until it ends, answers the first ringing cellular
 * call on its own. When the app is the call app, it listens to the softphone library's call-state
 * events and answers through Instance.Calls. Otherwise, on Android O and later, it listens for
 * telephony call-state changes and accepts the call through GsmCallUtil. Answering, the cancel
 * button and the end of the countdown all go through unRegisterListenerAndFinish, which dismisses
 * the dialog, stops the timer, queues listener removal and finishes the activity.
 */
package cz.dorvezo.softphone.app;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.forms.activity.WebCallbackAutoAnswerActivity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.GsmCallUtil;
import cz.dorvezo.util.ViewUtil;

public class WebCallbackActivity extends SoftphoneActivity
{
	private static final Log LOG = new Log(WebCallbackActivity.class);
	/**
	 * In seconds; it sets both the countdown length (TIMEOUT * 1000 ms) and the number first shown
	 * in the dialog text.
	 */
	private static final int TIMEOUT = 30;
	private CountDownTimer mTimer;
	private AlertDialog mDialog;
	/**
	 * Set only on Android O and later when the app is not the call app; mInternalListener is set
	 * only when it is, so at most one of the two is non-null.
	 */
	private PhoneStateListener mExternalListener;
	private Listeners.OnCallStateChanged mInternalListener;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without the permission nothing is registered and no dialog is shown.
		if (!hasPermission())
		{
			LOG.fail("Missing permission to answer call");
			finish();
			return;
		}

		if (AndroidUtil.isCallApp())
		{
			mInternalListener = (call, newState) -> {
				// Only ringing cellular calls are answered; other states and types are ignored.
				if (newState == Call.State.IncomingRinging && call.getType() == CallEvent.TYPE_GSM)
				{
					Instance.Calls.answerIncoming(call, new Call.DesiredMedia(false, false));
					// The listener removes itself through the queued step in unRegisterListener.
					unRegisterListenerAndFinish();
				}
			};
			Application.listeners.register(mInternalListener);
		}
		else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			registerExternalListener();
		}

		// show waiting dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.web_callback);
		builder.setPositiveButton(R.string.ok, (dialog, which) -> {
			dialog.dismiss();
			finish();
		});
		builder.setNegativeButton(R.string.web_callback_waiting_cancel, (dialog, which) -> {
			dialog.dismiss();
			unRegisterListenerAndFinish();
		});
		builder.setMessage(AndroidUtil.getString(R.string.web_callback_waiting, String.valueOf(TIMEOUT)));

		// 30 seconds timeout:
		mTimer = new CountDownTimer(TIMEOUT * 1000, 1000)
		{
			@Override
			public void onTick(long millisRemaining)
			{
				if (millisRemaining == 0)
				{
					// do not update dialog if we are going to finish it anyway.
					return;
				}
				// mDialog is null once teardown has run, so a late tick does not touch a dismissed
				// dialog.
				if (mDialog != null)
				{
					String message = AndroidUtil.getString(R.string.web_callback_waiting,
							String.valueOf(millisRemaining / 1000));
					mDialog.setMessage(message);
				}
			}

			@Override
			public void onFinish()
			{
				unRegisterListenerAndFinish();
			}
		};
		mTimer.start();

		mDialog = builder.create();
		ViewUtil.setDialogShowListener(mDialog);
		mDialog.show();
	}

	public static boolean shouldStart()
	{
		// True only when the auto-answer setting is on and the permissions are granted.
		return SoftphoneGuiContext.instance().webCallbackAutoAnswer.get() && hasPermission();
	}

	public static boolean hasPermission()
	{
		return WebCallbackAutoAnswerActivity.checkPermissions();
	}

	/**
	 * Fields are nulled and finish() is guarded, so a second call, e.g. from another callback,
	 * does nothing further.
	 */
	private void unRegisterListenerAndFinish()
	{
		if (mDialog != null)
		{
			mDialog.dismiss();
			mDialog = null;
		}
		if (mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}
		unRegisterListener();
		if (!isFinishing())
		{
			finish();
		}
	}

	private void unRegisterListener()
	{
		// Removal is queued on AndroidUtil.handler, so a listener that calls this from inside its
		// own callback is removed after that callback returns.
		AndroidUtil.handler.post(() -> {
			if (mExternalListener != null)
			{
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null)
				{
					tm.listen(mExternalListener, PhoneStateListener.LISTEN_NONE);
				}
				mExternalListener = null;
			}
			if (mInternalListener != null)
			{
				Application.listeners.unregister(mInternalListener);
				mInternalListener = null;
			}
		});
	}

	private void registerExternalListener()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		mExternalListener = new PhoneStateListener()
		{
			@Override
			public void onCallStateChanged(int state, String phoneNumber)
			{
				// Any change to ringing accepts the call, whatever the number.
				if (state == TelephonyManager.CALL_STATE_RINGING)
				{
					GsmCallUtil.acceptRingingCall();
					unRegisterListenerAndFinish();
				}
			}
		};
		// With no telephony service the listener is created but never registered, so no call is
		// answered.
		if (tm != null)
		{
			tm.listen(mExternalListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}
}
