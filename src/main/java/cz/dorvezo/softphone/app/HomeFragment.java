/*
 * Gives each home tab a selection state, registration with the application's listeners, back
 * handling and voice search. setSelected turns changes of the flag, which the home screen sets,
 * into onSelected and onDeselected; a selected tab sets the window's soft-input mode. Voice search
 * starts the speech recognizer and puts its first result into the home action bar's search view.
 */
package cz.dorvezo.softphone.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import java.util.ArrayList;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.widget.HomeActionBarAdapter;
import cz.dorvezo.softphone.widget.SearchView;

/**
 * A tab of the home screen. The home screen tells it when it is selected; while it exists it
 * gets the engine's reports that it implements.
 */
public class HomeFragment extends Fragment
{
	private boolean mSelected;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registered in onCreate and removed in onDestroy, so reports arrive from creation to
		// destruction, including while the tab is off screen.
		Application.listeners.register(this);
	}

	@Override
	public void onDestroy()
	{
		Application.listeners.unregister(this);
		super.onDestroy();
	}

	public boolean isSelected()
	{
		return mSelected;
	}

	/**
	 * Package-private so the home screen drives it; calling it with the current value does
	 * nothing.
	 */
	void setSelected(boolean selected)
	{
		if (mSelected == selected)
			return;
		mSelected = selected;
		if (selected)
			onSelected();
		else
			onDeselected();
	}

	protected void onSelected()
	{
		FragmentActivity activity = getActivity();
		if (activity != null)
			activity.getWindow().setSoftInputMode(getSoftInputMode());
	}

	protected void onDeselected()
	{
	}

	protected int getSoftInputMode()
	{
		// Subclasses override this to choose how the keyboard affects their layout while they are
		// selected; the default pans.
		return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
	}

	/**
	 * @return whether the tab handled the back key
	 */
	public boolean onBackPressed()
	{
		return false;
	}

	public HomeActionBarAdapter getHomeActionBarAdapter()
	{
		// The host activity must implement HomeActionBarActivity; any other host makes the cast
		// throw ClassCastException.
		return ((HomeActionBarAdapter.HomeActionBarActivity) getActivity()).getHomeActionBarAdapter();
	}

	/**
	 * Asks the speech recognizer for a search query, which the search view then shows.
	 */
	public void startVoiceSearch()
	{
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
				.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		try
		{
			// Started from the fragment, so the result comes back to this fragment's
			// onActivityResult.
			startActivityForResult(intent, SearchView.REQUEST_CODE_SPEECH_RECOGNITION);
		}
		catch (ActivityNotFoundException e)
		{
			// Devices with no speech recognizer throw here, and a toast reports it instead.
			AndroidUtil.toast(false, R.string.voice_search_unavailable);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == SearchView.REQUEST_CODE_SPEECH_RECOGNITION)
		{
			ArrayList<String> results = data == null ? null : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// Only the first, most likely result is used; a cancelled or empty result leaves the
			// search view unchanged.
			if (resultCode == Activity.RESULT_OK && results != null && !results.isEmpty())
				getHomeActionBarAdapter().getSearchView().setText(results.get(0));
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
