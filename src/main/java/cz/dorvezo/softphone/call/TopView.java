/*
 * Holds the top area of the call screen: the contact photo, the call info panel, the call action
 * bar and the top control layout. Most methods forward to CallInfoView or CallActionsView. The
 * constructor computes two heights once. The compact height comes from dimension resources. The
 * large height is the screen height minus a fixed offset and the status bar. adjustViewHeight
 * either snaps to compact for outgoing calls, snaps to large with the actions hidden for incoming
 * calls, or animates from large to compact. A shared animation listener, steered by mListenerType,
 * fades the action bar in when the photo resize starts.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.data.call.CallStates;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.MenuPopup;
import cz.dorvezo.util.Units;

import java.util.Set;

public class TopView extends FrameLayout {
    private ImageView mUserPhotoView;
    private CallInfoView mCallInfoView;
    private RelativeLayout mTopControlLayout;
    private CallActionsView mCallActionsView;
    private Resources mRes;
    /**
     * Ids for the camera menu. adjustMenu always adds MENU_NO_VIDEO and adds the camera items only
     * for available positions. MENU_STOP_VIDEO is not added here.
     */
    public static final int MENU_NO_VIDEO = 0;
    public static final int MENU_FRONT_CAMERA = 1;
    public static final int MENU_REAR_CAMERA = 2;
    public static final int MENU_STOP_VIDEO = 3;
    /**
     * Alpha out of 255 applied to the top control layout: 204 is 80 percent opacity.
     */
    public static final int CALL_ACTION_ALPHA = 204;
    private int mViewHeight;
    private int mViewHeightLarge;
    private int mCallInfoHeight;
    public enum AnimationListenerType {CallActions, CallInfo, PhotoView};
    public enum TransitionType {OutgoingNoTransition, IncomingNoTransition, PerformTransition};
    /**
     * Starts as CallInfo, so the first photo animation start triggers the action-bar fade. After
     * that the type stays CallActions, so a later start only makes the bar visible.
     */
    AnimationListenerType mListenerType = AnimationListenerType.CallInfo;

    public CallInfoView getCallInfoView(){ return  mCallInfoView; }

    public TopView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.top_view, this);

        this.mUserPhotoView = findViewById(R.id.user_photo);
        this.mCallActionsView = findViewById(R.id.call_actions);
        this.mCallInfoView = findViewById(R.id.callInfo);
        this.mTopControlLayout = findViewById(R.id.topControlLayout);

        mRes = getResources();
        // Compact height is two action margins plus one action item plus the call info height,
        // e.g. 2*8 + 56 + 100 = 172 px.
        mViewHeight = mRes.getDimensionPixelOffset(R.dimen.call_action_margin) * 2 +
                mRes.getDimensionPixelOffset(R.dimen.call_action_item_height) + mRes.getDimensionPixelSize(R.dimen.call_info_height);
        mCallInfoHeight = mRes.getDimensionPixelSize(R.dimen.call_info_height);
        int statusBarHeight = Utils.getStatusBarHeight(getResources());
        // Large height is the full display height minus Units.dp(290.0F) and the status bar
        // height, so it scales with the screen.
        mViewHeightLarge = mRes.getDisplayMetrics().heightPixels - Units.dp(290.0F) - statusBarHeight;
    }

    public void adjustViewHeight(TransitionType transition){
        switch (transition){
            case OutgoingNoTransition:
                // These heights are written into the existing layout params. Nothing here requests
                // a new layout.
                mUserPhotoView.getLayoutParams().height = mViewHeight;
                mCallInfoView.getLayoutParams().height = mCallInfoHeight;
                mCallActionsView.setVisibility(VISIBLE);
                break;
            case IncomingNoTransition:
                // For incoming calls the action bar is removed from the layout, and the photo and
                // info panel both take the large height.
                mCallActionsView.setVisibility(GONE);
                mCallInfoView.getLayoutParams().height = mViewHeightLarge;
                mUserPhotoView.getLayoutParams().height = mViewHeightLarge;
                break;
            case PerformTransition: {
                // Arguments are (view, from, to), so both views shrink from the large height to
                // their compact sizes. Only the photo animation carries the listener.
                ResizeViewAnimation photoAnimation = new ResizeViewAnimation(mUserPhotoView, mViewHeightLarge, mViewHeight);
                photoAnimation.setAnimationListener(mAnimationListener);
                mUserPhotoView.startAnimation(photoAnimation);
                ResizeViewAnimation callInfoAnimation = new ResizeViewAnimation(mCallInfoView, mViewHeightLarge, mCallInfoHeight);
                mCallInfoView.startAnimation(callInfoAnimation);
                break;
            }
        }
    }

    public void adjustMenu(@NonNull Set<CameraInfo.Position> positions) {
        // The menu is rebuilt on every call, so items for cameras that are no longer present
        // disappear.
        mCallActionsView.clearMenu();
        mCallActionsView.addMenuItem( MENU_NO_VIDEO, mRes.getString( R.string.lbl_no_camera ),
                AndroidUtil.getDrawable(R.drawable.ic_videocam_off_black_24dp) );

        if( positions.contains(CameraInfo.Position.Front) ) {
            mCallActionsView.addMenuItem( MENU_FRONT_CAMERA, mRes.getString( R.string.lbl_front_camera ),
                    AndroidUtil.getDrawable(R.drawable.ic_camera_front_black_24dp) );
        }
        if( positions.contains(CameraInfo.Position.Back) ) {
            mCallActionsView.addMenuItem( MENU_REAR_CAMERA, mRes.getString( R.string.lbl_rear_camera ),
                    AndroidUtil.getDrawable(R.drawable.ic_camera_rear_black_24dp) );
        }
    }

    public void setViewVisibility(boolean hideView){
        // INVISIBLE keeps the space of the hidden views. The photo view is not affected.
        int visibilty = hideView ? INVISIBLE : VISIBLE;
        mCallActionsView.setVisibility(visibilty);
        mCallInfoView.setVisibility(visibilty);
        mTopControlLayout.setVisibility(visibilty);

    }
    public void changeMuteState(boolean isCallMuted){
        mCallActionsView.changeMuteState(isCallMuted);
    }

    public void setCallAudioRouteIcon(@Nullable AudioRoute audioRoute){
        mCallActionsView.setAudioRouteIcon(audioRoute);
    }

    public void updateCallActions(CallStates callStates){
        mCallActionsView.updateControls(callStates);
    }

    public void startCallElapsedTime(long connectedTime){ mCallInfoView.startEventElapsedTime(connectedTime);}

    public void stopCallElapsedTime(){ mCallInfoView.stopEventElapsedTime(); }

    public void setCallUsername(String name){
        mCallInfoView.setUsername(name);
    }

    public void setCallNumber(String number){mCallInfoView.setUserNumber(number);}

    public void setIncomingAccountTitle(String account) {
        // The account title is set only when Utils.showAccountTitle allows it and more than one
        // account is enabled. Otherwise the info view is left as it was.
        if( Utils.showAccountTitle() && Instance.Registration.getEnabledAccounts().length > 1 ){
            mCallInfoView.setIncomingAccountTitle(account);
        }
    }

    public void setUserImageBitmap(Bitmap bitmap){
        mUserPhotoView.setImageBitmap(bitmap);
    }

    public void setUserImageDrawable(Drawable drawable) {
        mUserPhotoView.setImageDrawable(drawable);
    }

    public void setTopViewBackgroundColor(int color){
        mTopControlLayout.setBackgroundColor(color);
        // The alpha is applied right after the color is set.
        DrawableUtil.setButtonAlpha(mTopControlLayout, CALL_ACTION_ALPHA);
    }

    public void setVideoActionDrawable(Drawable drawable){
        mCallActionsView.setVideoActionDrawable(drawable);
    }

    public void onIncomingVideoFlowChanged( boolean active ){
        mCallActionsView.onIncomingVideoFlowChanged(active);
    }

    public void setFragmentManager(FragmentManager fragmentManager){
        mCallActionsView.setFragmentManager(fragmentManager);
    }

    public void setOnMenuItemClickListener( MenuPopup.OnMenuItemClickListener listener ) {
        mCallActionsView.setOnMenuItemClickListener(listener);
    }

    public void setOnFullScreenClickListener(CallActionsView.CallActionsListener listener){
        mCallActionsView.setCallActionsListener(listener);
    }

    /**
     * The type is switched before starting, so the listener's onAnimationStart makes the bar
     * visible as the 500 ms fade from transparent to opaque begins.
     */
    private void animateCallActionsView(){
        mListenerType = AnimationListenerType.CallActions;
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(500);
        animation.setAnimationListener(mAnimationListener);
        mCallActionsView.startAnimation(animation);
    }

    /**
     * Reads the photo's layout-param height, which during a resize animation is the current
     * interpolated value.
     */
    public int getViewHeight(){
        return mUserPhotoView.getLayoutParams().height;
    }

    /**
     * A single listener is shared by the photo resize and the action-bar fade, and it branches on
     * mListenerType when an animation starts.
     */
    Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            if (mListenerType == AnimationListenerType.CallInfo) {
                animateCallActionsView();
            } else if (mListenerType == AnimationListenerType.CallActions)
                mCallActionsView.setVisibility(VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    public void setRecordingBaseTime(long baseTime){
        mCallInfoView.setRecordingBaseTime(baseTime);
    }

    public void startRecordingTime(long baseTime){ mCallInfoView.startRecordingTime(baseTime); }

    public void stopRecordingTime(int timerMsgID){ mCallInfoView.stopRecordingTime(timerMsgID); }

    public void displayIfCallHd(boolean isHD){ mCallInfoView.displayIfCallHd(isHD); }

    public void changeHoldState(Call.HoldStates state){ mCallInfoView.changeHoldState(state); }

    public void setOnCallInfoClickListener(View.OnClickListener listener){
        mCallInfoView.setOnCallInfoClickListener(listener);
    }

    public void setConferenceMode(boolean isVisible){ mCallInfoView.setConferenceMode(isVisible); }

    /**
     * Resizes a view's height linearly over 500 ms, updating its layout params on each frame.
     */
    public class ResizeViewAnimation extends Animation {
        View mView;
        int mToHeight;
        int mFromHeight;

        public ResizeViewAnimation(View v, int fromHeight, int toHeight) {
            setDuration(500);
            mView = v;
            mToHeight = toHeight;
            mFromHeight = fromHeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // E.g. going from 978 to 172 at interpolatedTime 0.5 gives (172 - 978) * 0.5 + 978 =
            // 575. The cast below truncates any fraction.
            float height = (mToHeight - mFromHeight) * interpolatedTime + mFromHeight;
            mView.getLayoutParams().height = (int) height;
            // A layout is requested on each frame, so the new height takes effect during the
            // animation.
            mView.requestLayout();
        }
    }
}
