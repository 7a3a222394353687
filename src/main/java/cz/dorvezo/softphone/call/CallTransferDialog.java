package cz.dorvezo.softphone.call;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.Util;

/**
 * Fragment to show aditional content in a dialog
 */
public class CallTransferDialog extends DialogFragment {

/**
 * Zero means "not set". The title and content are read only in onCreateView, so the setters must
 * be called before the dialog is shown; a dialog made again takes them from its saved state.
 */
private int mResTitle = 0;
	private int mResContent = 0;

	/**
	 * Seting the title of the dialog
	 * @param resTitle id of the title we want to set
	 * @return Instace of the CallTransferDialog class
	 */
	public CallTransferDialog setTitle(@StringRes int resTitle){
		mResTitle = resTitle;
		return this;
	}

	/**
	 * Seting the content of the dialog
	 * @param resContent id of the content we want to set
	 * @return Instace of the CallTransferDialog class
	 */
	public CallTransferDialog setContent(@StringRes int resContent){
		// Returns this so the setters can be chained.
		mResContent = resContent;
		return this;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// A dialog made again, e.g. on rotation, is made with no setters called.
		outState.putInt("title", mResTitle);
		outState.putInt("content", mResContent);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mResTitle = savedInstanceState.getInt("title");
			mResContent = savedInstanceState.getInt("content");
		}
		//inflating the layout
		View view = inflater.inflate(R.layout.transfer_call_dialog, container);

		//Set the content
		TextView textContent = view.findViewById(R.id.content);
		// Without a content id, the layout's own text is left unchanged.
		if(mResContent > 0){
			textContent.setText(mResContent);
		}

		Button button = view.findViewById(R.id.ok_btn);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		if(mResTitle > 0){
			// The title goes on the dialog window, not on the inflated layout, using the app font
			// span.
			getDialog().setTitle(Util.getFontSpannableString(AndroidUtil.getString(mResTitle)));
		}

		return view;
	}
}
