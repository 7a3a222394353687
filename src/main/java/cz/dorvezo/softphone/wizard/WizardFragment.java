package cz.dorvezo.softphone.wizard;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

/**
 * Abstract class of the wizard fragment which provides common features
 */
public abstract class WizardFragment extends Fragment
{
	protected static final String KEY_TITLE = "title";
	protected static final String KEY_TEXT = "text";
	protected static final String KEY_IMAGE = "image";

	protected static final String STATE_WAS_SHOWN = "wasShown";

	protected boolean mWasShown = false;

	public boolean isWasShown()
	{
		return mWasShown;
	}

	public void setWasShown(boolean wasShown)
	{
		mWasShown = wasShown;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.wizard_fragment, container, false);
		Bundle args = getArguments();
		if(args != null)
		{
			((TextView)v.findViewById(R.id.title)).setText(AndroidUtil.getString(args.getInt(KEY_TITLE)));
			((TextView)v.findViewById(R.id.text)).setText(args.getString(KEY_TEXT));
			((ImageView)v.findViewById(R.id.image)).setImageResource(args.getInt(KEY_IMAGE));
		}
		return v;
	}

	public boolean showFragment()
	{
		// A page the user has seen stays listed even after its condition no longer holds. A
		// refresh therefore never removes it.
		return shouldBeShown() || mWasShown;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_WAS_SHOWN, mWasShown);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null)
		{
			// wasShown survives recreation, so an already-seen page is still kept by
			// showFragment().
			mWasShown = savedInstanceState.getBoolean(STATE_WAS_SHOWN);
		}
	}

	/**
	 * Called when user presses next button.
	 * @return true if user complies with the required actions and we can proceed to the next page.
	 */
	protected abstract boolean onAgree();

	/**
	 * Answers the question, whether the fragment should be shown anymore.
	 * @return true if the fragment should be shown
	 */
	protected abstract boolean shouldBeShown();

	/**
	 * @return text of the next button.
	*/
	public String getNextButtonText()
	{
		return AndroidUtil.getString(R.string.wizard_next);
	}
}
