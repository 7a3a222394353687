/*
 * Builds a row of equal-width buttons in code and routes their clicks. Mute and full screen go to
 * a CallActionsListener, the audio route button opens AudioRouteSelectionDialog through the
 * fragment manager given to setFragmentManager, and the video button pops up a menu whose item ids
 * go to a MenuPopup listener. The owner fills the menu with clearMenu and addMenuItem before
 * calling updateControls, because the video button is shown only when the menu has items.
 * Listeners and the fragment manager are optional, and clicks made before they are set do nothing.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.data.call.CallStates;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.softphone.widget.MenuPopup;
import cz.dorvezo.util.Util;

/**
 * The call's actions: mute, the audio route (chosen in {@link AudioRouteSelectionDialog}), the
 * camera menu and, while video comes in, full screen.
 */
public class CallActionsView extends LinearLayout
{
	public interface CallActionsListener
	{
		void onMuteClicked();

		void onFullScreenClicked();
	}

	private final Button mMuteButton;
	private final Button mAudioRouteButton;
	private final Button mVideoButton;
	private final Button mFullScreenButton;
	private final PopupMenu mMenu;
	/**
	 * These three stay null until the owner sets them, and each click handler checks for null
	 * before using them.
	 */
	@Nullable private FragmentManager mFragmentManager;
	@Nullable private CallActionsListener mListener;
	@Nullable private MenuPopup.OnMenuItemClickListener mOnMenuItemClickListener;

	public CallActionsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// a label on two lines stays level with the others
		setBaselineAligned(false);
		mMuteButton = addButton(R.string.lbl_mute);
		mAudioRouteButton = addButton(R.string.audio_route_earpiece);
		mVideoButton = addButton(R.string.lbl_video);
		mFullScreenButton = addButton(R.string.lbl_full_screen);
		mFullScreenButton.setVisibility(GONE);
		// The popup is anchored to the video button, so it opens next to it.
		mMenu = new PopupMenu(context, mVideoButton);
		mMenu.setOnMenuItemClickListener(item -> {
			if (mOnMenuItemClickListener != null)
				mOnMenuItemClickListener.onMenuItemClick(item.getItemId());
			// Returning true marks the item as handled even when no listener is set.
			return true;
		});
		mMuteButton.setOnClickListener(v -> {
			if (mListener != null)
				mListener.onMuteClicked();
		});
		mFullScreenButton.setOnClickListener(v -> {
			if (mListener != null)
				mListener.onFullScreenClicked();
		});
		mAudioRouteButton.setOnClickListener(v -> {
			// Without a fragment manager the audio route button does nothing. The tag names the
			// dialog within that manager.
			if (mFragmentManager != null)
				new AudioRouteSelectionDialog().show(mFragmentManager, "audioRoute");
		});
		mVideoButton.setOnClickListener(v -> mMenu.show());
	}

	@NonNull
	private Button addButton(int label)
	{
		Button button = new AppCompatButton(getContext());
		button.setText(label);
		// the row's whole height is the label's, so one on two lines shows whole
		button.setPadding(button.getPaddingLeft(), 0, button.getPaddingRight(), 0);
		// A width of 0 with weight 1 splits the row equally among the visible buttons. Gone
		// buttons take no share.
		addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return button;
	}

	public void clearMenu()
	{
		mMenu.getMenu().clear();
	}

	public void addMenuItem(int id, String title, Drawable icon)
	{
		// The id is also used as the order, so items sort by id whatever order they are added in.
		// For example, ids 2 then 1 list as 1, 2.
		mMenu.getMenu().add(0, id, id, title).setIcon(icon);
	}

	public void changeMuteState(boolean muted)
	{
		mMuteButton.setText(muted ? R.string.lbl_unmute : R.string.lbl_mute);
	}

	public void setAudioRouteIcon(@Nullable AudioRoute route)
	{
		// A null route is shown as the earpiece, which matches the button's first label.
		mAudioRouteButton.setText(Util.getAudioRouteName(route != null ? route : AudioRoute.Earpiece));
	}

	/**
	 * The actions are there while the call goes on; the camera menu when it has items.
	 */
	public void updateControls(CallStates callStates)
	{
		// Mute and the audio route follow the hangup flag, which marks a call that is going on.
		int visibility = callStates.hangup ? VISIBLE : GONE;
		mMuteButton.setVisibility(visibility);
		mAudioRouteButton.setVisibility(visibility);
		// The video button also needs menu items, so addMenuItem must come before this call for
		// the button to appear.
		mVideoButton.setVisibility(callStates.hangup && mMenu.getMenu().size() > 0 ? VISIBLE : GONE);
	}

	public void setVideoActionDrawable(Drawable drawable)
	{
		mVideoButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
	}

	public void onIncomingVideoFlowChanged(boolean active)
	{
		mFullScreenButton.setVisibility(active ? VISIBLE : GONE);
	}

	/**
	 * The fragment manager shows the audio route dialog; the route's name follows once the dialog
	 * is gone.
	 */
	public void setFragmentManager(@NonNull FragmentManager fragmentManager)
	{
		mFragmentManager = fragmentManager;
		// Passing false means fragments of child managers are not reported, only those of this
		// manager.
		fragmentManager.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks()
		{
			@Override
			public void onFragmentDestroyed(FragmentManager fm, Fragment f)
			{
				// When the dialog is destroyed, the label is read back from the engine. This way
				// the picked route shows without the dialog calling back.
				if (f instanceof AudioRouteSelectionDialog)
					setAudioRouteIcon(Instance.Audio.getCallAudioRoute());
			}
		}, false);
	}

	public void setOnMenuItemClickListener(MenuPopup.OnMenuItemClickListener listener)
	{
		mOnMenuItemClickListener = listener;
	}

	public void setCallActionsListener(CallActionsListener listener)
	{
		mListener = listener;
	}
}
