/*
 * Inflates one layout holding three parts: a bottom sheet row of call buttons, a full screen
 * control strip and the ZRTP message texts. setFullScreenMode switches between the two control
 * sets. Each button has its own View listener, and all of them forward taps to one
 * OnClickListener, which is also handed to FullScreenBottomControls. Callers drive the view:
 * updateControls shows, hides and aligns buttons from a CallStates snapshot, showZrtpGui fills the
 * SAS, enrollment and verification messages from a SecurityStatus, and hideZrtpViews hides them
 * again. The party verified flag is shared state written by showZrtpGui and by setPartyVerified.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.data.call.CallStates;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.widget.ActionButton;

/**
 * Call controls view holding the bottom sheet buttons and the full screen controls.
 * <p>
 * The click listener set on this view is forwarded to the full screen controls as well.
 * <p>
 * This view contains the buttons shown during a call.
 * Whenever this view needs to be updated in response to events in the call,
 * {@link #updateControls(CallStates)} is where to update it.
 * <p>
 * Any zrtp messages shown during a call should belong to this view.
 */
public class BottomSheetControlsView extends LinearLayout {

    /**
     * showZrtpGui sets this true when the cache marks the party verified without a mismatch. In
     * this class only setPartyVerified can set it back to false.
     */
    public boolean isPartyVerified() {
        return mPartyVerified;
    }

    public void setPartyVerified(boolean partyVerified) {
        this.mPartyVerified = partyVerified;
    }

    /**
     * Holds the callbacks for the buttons of this view. onHangupClicked and the full screen
     * actions come from the extended FullScreenBottomControls.OnClickListener.
     */
    public interface OnClickListener extends FullScreenBottomControls.OnClickListener {
        void onAnswerClicked();

        void onAnswerVideoClicked();

        void onSwitchClicked();

        void onIgnoreClicked();

        void onRejectClicked();

        void onForwardClicked();

        void onRetryClicked();

        void onCloseClicked();

        void onVerifiedClicked();

        void onToggleEnrollmentClicked();

        void onDismissClicked();

        void onCancelTransferClicked();

        void onAttendedTransferClicked();

        void onZrtpCliClicked();
    }

    private FullScreenBottomControls mFullScreenBottomControls;
    /**
     * Null until setOnClickListener is called. Every button listener checks it, so taps before
     * then do nothing.
     */
    private OnClickListener mOnClickListener;
    private boolean mPartyVerified;
    private LinearLayout mBottomSheetControls;
    private ActionButton mAnswerVideoButton, mAnswerButton, mIgnoreButton, mRejectButton, mHangupButton,
            mSwitchButton, mRetryButton, mCloseButton, mForwardButton;
    private ActionButton mVerifiedButton, mTrustButton, mDistrustButton, mDismissButton;
    private ActionButton mTransferButton, mCancelTransferButton;
    private TextView mMessageText, mMessageTitle, mMessageCallerId;
    /**
     * setZrtpTextsVisible applies this background while the ZRTP texts are shown, and
     * hideZrtpViews sets the background back to transparent.
     */
    private int mSecurityBgColor;

    /**
     * Inflates bottom_sheet_controls into this layout itself. The findViewById lookups below
     * depend on that inflate having run first.
     */
    public BottomSheetControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.bottom_sheet_controls, this);

        mFullScreenBottomControls = findViewById(R.id.full_screen_controls);
        mBottomSheetControls = findViewById(R.id.bottom_sheet_controls);

        mAnswerVideoButton = findViewById(R.id.answer_video_btn);
        mAnswerButton = findViewById(R.id.answer_btn);
        mIgnoreButton = findViewById(R.id.ignore_btn);
        mRejectButton = findViewById(R.id.reject_btn);
        mHangupButton = findViewById(R.id.hangup_btn);
        mSwitchButton = findViewById(R.id.switch_btn);
        mRetryButton = findViewById(R.id.retry_btn);
        mCloseButton = findViewById(R.id.close_btn);
        mForwardButton = findViewById(R.id.forward_btn);
        mVerifiedButton = findViewById(R.id.verified_btn);
        mTrustButton = findViewById(R.id.trust_btn);
        mDistrustButton = findViewById(R.id.distrust_btn);
        mDismissButton = findViewById(R.id.dismiss_btn);
        mTransferButton = findViewById(R.id.att_transfer_btn);
        mCancelTransferButton = findViewById(R.id.cancel_transfer_btn);
        mMessageText = findViewById(R.id.message_text);
        mMessageTitle = findViewById(R.id.message_title);
        mMessageCallerId = findViewById(R.id.message_caller_id);

        mHangupButton.setOnClickListener(mHangupClickListener);
        mAnswerVideoButton.setOnClickListener(mAnswerVideoCallClickListener);
        mAnswerButton.setOnClickListener(mAnswerCallClickListener);
        mIgnoreButton.setOnClickListener(mIgnoreCallClickListener);
        mRejectButton.setOnClickListener(mRejectCallClickListener);
        mSwitchButton.setOnClickListener(mSwitchCallClickListener);
        mRetryButton.setOnClickListener(mRetryCallClickListener);
        mCloseButton.setOnClickListener(mCloseCallClickListener);
        mForwardButton.setOnClickListener(mForwardCallClickListener);
        mVerifiedButton.setOnClickListener(mVerifiedClickListener);
        // Trust and distrust share one listener, so both report onToggleEnrollmentClicked and the
        // callback cannot tell which of them was tapped.
        mTrustButton.setOnClickListener(mToggleClickListener);
        mDistrustButton.setOnClickListener(mToggleClickListener);
        mDismissButton.setOnClickListener(mDismissClickListener);
        mTransferButton.setOnClickListener(mTransferClickListener);
        mCancelTransferButton.setOnClickListener(mCancelTransferClickListener);

        mSwitchButton.setRefreshOnAttachedToWindow(false);
        mHangupButton.setRefreshOnAttachedToWindow(false);

        mSecurityBgColor = AndroidUtil.getColor(R.color.security_bg_color);
    }

    View.OnClickListener mHangupClickListener = v -> {
        if (mOnClickListener != null) {
            mOnClickListener.onHangupClicked();
        }
    };

    View.OnClickListener mAnswerCallClickListener = v -> {
        if (mOnClickListener != null) {
            mOnClickListener.onAnswerClicked();
        }
    };

    View.OnClickListener mAnswerVideoCallClickListener = v -> {
        if (mOnClickListener != null) {
            mOnClickListener.onAnswerVideoClicked();
        }
    };

    View.OnClickListener mIgnoreCallClickListener = v -> {
        if (mOnClickListener != null) {
            mOnClickListener.onIgnoreClicked();
        }
    };

    View.OnClickListener mRejectCallClickListener = v -> {
        if (mOnClickListener != null) {
            mOnClickListener.onRejectClicked();
        }
    };

    View.OnClickListener mSwitchCallClickListener = v -> {
        if (mOnClickListener != null) {
            mOnClickListener.onSwitchClicked();
        }
    };

    View.OnClickListener mRetryCallClickListener = v -> {
        if (mOnClickListener != null) {
            mOnClickListener.onRetryClicked();
        }
    };

    View.OnClickListener mCloseCallClickListener = v -> {
        if (mOnClickListener != null) {
            mOnClickListener.onCloseClicked();
        }
    };

    View.OnClickListener mForwardCallClickListener = v -> {
        if (mOnClickListener != null) {
            mOnClickListener.onForwardClicked();
        }
    };

    View.OnClickListener mVerifiedClickListener = v -> {
        if (mOnClickListener != null) {
            mOnClickListener.onVerifiedClicked();
        }
    };

    View.OnClickListener mToggleClickListener = v -> {
        if (mOnClickListener != null) {
            mOnClickListener.onToggleEnrollmentClicked();
        }
    };

    View.OnClickListener mDismissClickListener = v -> {
        if (mOnClickListener != null) {
            mOnClickListener.onDismissClicked();
        }
    };

    View.OnClickListener mTransferClickListener = v -> {
        if (mOnClickListener != null) {
            mOnClickListener.onAttendedTransferClicked();
        }
    };

    /**
     * The constructor binds this listener to no button. showZrtpGui attaches it to the message
     * text when the party is verified.
     */
    View.OnClickListener mZrtpCliClickListener = v -> {
        if (mOnClickListener != null) {
            mOnClickListener.onZrtpCliClicked();
        }
    };

    View.OnClickListener mCancelTransferClickListener = v -> {
        if (mOnClickListener != null) {
            mOnClickListener.onCancelTransferClicked();
        }
    };

    /**
     * This overloads View.setOnClickListener with the class's own interface rather than overriding
     * it. The same listener goes to the full screen controls, so both control sets report to one
     * receiver.
     */
    public void setOnClickListener(OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
        mFullScreenBottomControls.setOnClickListener(onClickListener);
    }

    /**
     * Counts the button flags set in callStates and ignores attTransfer, so the count covers the
     * normal buttons even while a transfer hides them. For example, answer, answer_video, reject
     * and ignore give 4.
     */
    private int checkButtonCount(CallStates callStates) {
        int buttonCount = 0;
        if (callStates.answer) buttonCount = buttonCount + 1;
        if (callStates.answer_video) buttonCount = buttonCount + 1;
        if (callStates.hangup) buttonCount = buttonCount + 1;
        if (callStates.ignore) buttonCount = buttonCount + 1;
        if (callStates.reject) buttonCount = buttonCount + 1;
        if (callStates.forward) buttonCount = buttonCount + 1;
        if (callStates.retry) buttonCount = buttonCount + 1;
        if (callStates.close) buttonCount = buttonCount + 1;
        if (callStates.switchButton) buttonCount = buttonCount + 1;
        return buttonCount;
    }

    /**
     * Update the visibility, the position and the states of all the visible elements,
     * such as the buttons.
     *
     * @param callStates the call states to be applied
     */
    public void updateControls(CallStates callStates) {
        // The count drives the layout choices at the end: a count of 3 centers a visible forward
        // button, and a count of 4 or more pairs buttons in rows.
        int buttonCount = checkButtonCount(callStates);
        // During an attended transfer every normal button is hidden and only transfer and cancel
        // transfer are shown.
        mAnswerVideoButton.// visibility
                setVisibility((!callStates.attTransfer && callStates.answer_video) ?
                View.VISIBLE : View.GONE);
        mAnswerButton.// visibility
                setVisibility((!callStates.attTransfer && callStates.answer) ?
                View.VISIBLE : View.GONE);
        mHangupButton.// visibility
                setVisibility((!callStates.attTransfer && callStates.hangup) ?
                View.VISIBLE : View.GONE);
        mIgnoreButton.// visibility
                setVisibility((!callStates.attTransfer && callStates.ignore) ?
                View.VISIBLE : View.GONE);
        mRejectButton.// visibility
                setVisibility((!callStates.attTransfer && callStates.reject) ?
                View.VISIBLE : View.GONE);
        mForwardButton.// visibility
                setVisibility((!callStates.attTransfer && callStates.forward) ?
                View.VISIBLE : View.GONE);
        mRetryButton.// visibility
                setVisibility((!callStates.attTransfer && callStates.retry) ?
                View.VISIBLE : View.GONE);
        mCloseButton.// visibility
                setVisibility((!callStates.attTransfer && callStates.close) ?
                View.VISIBLE : View.GONE);
        mSwitchButton.// visibility
                setVisibility((!callStates.attTransfer && callStates.switchButton) ?
                View.VISIBLE : View.GONE);

        mTransferButton.setVisibility(callStates.attTransfer ? View.VISIBLE : View.GONE);
        mCancelTransferButton.setVisibility(callStates.attTransfer ? View.VISIBLE : View.GONE);

        // The alignments below also run while attTransfer hides the normal buttons; they change
        // placement only, not visibility.
        if (callStates.attTransfer) {
            mCancelTransferButton.adjustView(ActionButton.Align.START);
            mTransferButton.adjustView(ActionButton.Align.END);
        }
        // Switch and hangup share a row with switch at the start; a hangup without switch is
        // centered.
        if (callStates.switchButton) {
            mSwitchButton.adjustView(ActionButton.Align.START);
            mHangupButton.adjustView(ActionButton.Align.END);
        } else {
            mHangupButton.adjustView(ActionButton.Align.CENTER);
        }
        // Retry and close are paired only when both are offered; otherwise neither is realigned
        // here.
        if (callStates.retry && callStates.close) {
            mCloseButton.adjustView(ActionButton.Align.START);
            mRetryButton.adjustView(ActionButton.Align.END);
        }
        /**
         *  Without a video answer option, the answer button gets the plain answer call
         *  label, color and icon.
         */
        if(! callStates.answer_video){
            mAnswerButton.decoreButton(getResources().getString(R.string.lbl_answer_call),
                    AndroidUtil.getColor(R.color.answer_call_bg_color), R.drawable.answer_call);
        }
        /**
         * When three buttons are shown, the visible forward button takes the center.
         */
        if (mForwardButton.getVisibility() == View.VISIBLE && buttonCount == 3) {
            // Example: answer, reject and forward give a count of 3, so forward moves to the
            // center.
            mForwardButton.adjustView(ActionButton.Align.CENTER);
        }
        /* With four or more buttons, the video and answer buttons share a row,
        as do the forward and ignore buttons.
         */
        if (buttonCount >= 4) {
            // Example: answer, answer_video, reject and ignore give 4, so answer_video goes to the
            // end and answer to the start. Forward and ignore are paired only when forward is also
            // set.
            if (callStates.answer_video) {
                mAnswerVideoButton.adjustView(ActionButton.Align.END);
                mAnswerButton.adjustView(ActionButton.Align.START);
            }
            if (callStates.forward) {
                mForwardButton.adjustView(ActionButton.Align.START);
                mIgnoreButton.adjustView(ActionButton.Align.END);
            }
        }
    }

    /**
     * Set the camera drawable to show that we can either disable or enable the camera
     */
    public void setCameraDrawable(Drawable drawable) {
        mFullScreenBottomControls.setCameraDrawable(drawable);
    }

    /**
     * Set the mute drawable to show that we can either mute or unmute the call.
     *
     * @param drawable the drawable to show
     */
    public void setMuteDrawable(Drawable drawable) {
        mFullScreenBottomControls.setMuteDrawable(drawable);
    }

    /**
     * Show or hide the full screen bottom controls and the bottom sheet controls.
     *
     * @param isFullScreen true for full screen mode, false when going to the bottom sheet dialog state
     */
    public void setFullScreenMode(boolean isFullScreen) {
        // The two control sets are exclusive: after this call exactly one of them is visible.
        mBottomSheetControls.setVisibility(isFullScreen ? GONE : VISIBLE);
        mFullScreenBottomControls.setVisibility(isFullScreen ? VISIBLE : GONE);
    }

    public void setMessageText(String text) {
        mMessageText.setText(text);
    }

    /**
     * Shows the title and text but leaves the caller id line as it is; showZrtpGui makes that line
     * visible only when a caller id exists.
     */
    public void setZrtpTextsVisible() {
        setBackgroundColor(mSecurityBgColor);
        mMessageText.setVisibility(View.VISIBLE);
        mMessageTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Refreshes the ZRTP GUI: SAS, enrollment offers and verification state.
     * Does nothing if the security status is missing or the audio key exchange is not ZRTP.
     *
     * @param callEvent      That is encrypted
     * @param securityStatus SecurityStatus of the encrypted call
     */
    public void showZrtpGui(CallEvent callEvent, SecurityStatus securityStatus) {
        // Reset first so that a monospace font from an earlier SAS does not remain when the title
        // changes or the method returns early.
        mMessageTitle.setTypeface(Typeface.DEFAULT);
        if (securityStatus == null) {
            return;
        }
        SecurityStatus.Stream audio = securityStatus.audio;
        // While the audio stream is still in ZRTP key exchange and the SAS was not dismissed for
        // this call, the title and text are cleared and only the dismiss button is offered.
        if (audio.keyExchange == SecurityStatus.KeyExchange.ZRTP
                && audio.state == SecurityStatus.State.KeyExchange
                && !Instance.Security.ZRTP.isSasDismissed(callEvent)) {
            mMessageTitle.setText(null);
            mMessageText.setText(null);
            mDismissButton.setVisibility(View.VISIBLE);
            setZrtpTextsVisible();
        } else if (audio.keyExchange == SecurityStatus.KeyExchange.ZRTP) {
            if (audio.zrtp == null) {
                return;
            }
            // A valid confirm uses the SAS as it is. Otherwise the MITM SAS is wrapped in
            // parentheses, so "ab12" becomes "(ab12)", with length 6.
            String sas = audio.zrtp.confirmInfoValid ?
                    audio.zrtp.confirmInfoSas : ("(" + audio.zrtp.confirmInfoFromMitmSas + ")");
            int sasLength = sas.length();
            mMessageTitle.setText(sas);
            // Lengths 4 and 6 get a monospace font, which also covers a four character MITM SAS
            // once its parentheses are added.
            if (sasLength == 4 || sasLength == 6) {
                mMessageTitle.setTypeface(Typeface.MONOSPACE);
            }
            /**
             * Do not show the enrollment offer if the user has already dismissed it.
             */
            if (audio.zrtp.pbxEnrollment && sasLength > 0
                    && !Instance.Security.ZRTP.isEnrollmentDismissed(callEvent)) {
                // The caller id line is made visible only for a non-empty id; with an empty id it
                // keeps whatever visibility it had.
                String callerId = Instance.Security.ZRTP.getCallerId(callEvent);
                if (callerId.length() > 0) {
                    mMessageCallerId.setText(callerId);
                    mMessageCallerId.setVisibility(View.VISIBLE);
                }

                // Cache flags 0x08 and 0x10 together mark an existing enrollment
                if (audio.zrtp.cache != null
                        && ((audio.zrtp.cache.flags & 0x08)
                        != 0)
                        && ((audio.zrtp.cache.flags & 0x10) != 0)) {
                    // An existing enrollment offers the distrust button, and otherwise the trust
                    // button is offered. Both report onToggleEnrollmentClicked.
                    mMessageText.setText(R.string.enrolled_offering_enrollment);
                    mDistrustButton.setVisibility(View.VISIBLE);
                } else {
                    mMessageText.setText(R.string.offering_enrollment);
                    mTrustButton.setVisibility(View.VISIBLE);
                }
                setZrtpTextsVisible();
            } else {
                // Clears any info icon and click target that an earlier verified state set on the
                // text, before deciding what to show.
                mMessageText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                mMessageText.setOnClickListener(null);
                // Nothing more is shown when the SAS is empty or was dismissed for this call.
                if (sasLength > 0 && !Instance.Security.ZRTP.isSasDismissed(callEvent)) {
                    mDismissButton.setVisibility(View.VISIBLE);
                    // A party with no cache entry has neither a mismatch nor a verification
                    boolean mismatch = audio.zrtp.cache != null && audio.zrtp.cache.mismatch;
                    // Cache flag 0x20 without a mismatch means the party is already verified
                    if (audio.zrtp.cache != null && (audio.zrtp.cache.flags & 0x20) != 0 &&
                            !mismatch) {
                        String callerId = Instance.Security.ZRTP.getCallerId(callEvent);
                        // When the caller id feature is off, the message text keeps its current
                        // content and only the icon and click target are set below.
                        if (CallUtil.isZrtpCallerIdFeatureOn(callEvent)) {
                            if (TextUtils.isEmpty(callerId)) {
                                mMessageText.setText(R.string.unknown_party);
                            } else {
                                mMessageText.setText(callerId);
                            }
                        }
                        mPartyVerified = true;
                        mMessageText.setVisibility(View.VISIBLE);
                        mMessageText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                R.drawable.ic_info_24dp, 0);
                        // Tapping the text, including its info icon, reports onZrtpCliClicked.
                        mMessageText.setOnClickListener(mZrtpCliClickListener);
                    } else {
                        boolean displayMismatch = mismatch;
                        // When a MITM is present, the mismatch is shown only if the call's account
                        // sets displayCacheMismatchInMitm to "1". If there is no account id or no
                        // account is found, the mismatch is shown as it is.
                        if (displayMismatch && audio.zrtp.mitm) {
                            AccountXml accountXml = null;
                            String accountId = callEvent.getAccountId();
                            if (accountId != null) {
                                accountXml = Instance.Registration.getAccount(accountId);
                            }
                            if (accountXml != null) {
                                displayMismatch = "1"
                                        .equals(accountXml.getString(
                                                "displayCacheMismatchInMitm"));
                            }
                        }
                        if (displayMismatch) {
                            mMessageText.setTextColor(Color.RED);
                            mMessageText.setText(R.string.cache_mismatch);
                        } else {
                            mMessageText.setText(R.string.please_compare);
                        }
                        // Both the mismatch message and the please compare message offer the
                        // verified button, which reports onVerifiedClicked.
                        mVerifiedButton.setVisibility(View.VISIBLE);
                    }
                    setZrtpTextsVisible();
                }
            }
        }
    }

    /**
     * Press call buttons on behalf of user due to hardware key press
     *
     * @param callStates the current call states
     */
    public void onCallKeyPressed(CallStates callStates) {
        // Answer wins over hangup when both are offered. performClick runs the same listener as a
        // tap, so the receiver cannot tell a key press from a touch.
        if (callStates.answer) {
            mAnswerButton.performClick();
        } else if (callStates.hangup) {
            mHangupButton.performClick();
        }
    }

    public void hideZrtpViews() {
        // Undoes setZrtpTextsVisible and hides every ZRTP button that showZrtpGui may have shown.
        // The message texts are hidden but not cleared.
        setBackgroundColor(Color.TRANSPARENT);
        mDismissButton.setVisibility(GONE);
        mTrustButton.setVisibility(GONE);
        mDistrustButton.setVisibility(GONE);
        mVerifiedButton.setVisibility(GONE);

        mMessageText.setVisibility(GONE);
        mMessageTitle.setVisibility(GONE);
        mMessageCallerId.setVisibility(GONE);

    }

}
