package cz.dorvezo.softphone.keypad;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.util.Utils;

/**
 * The keypad tab: keys type a number, the dial button dials it.
 */
public class KeypadFragment extends HomeFragment
{
	private static final String KEYS = "123456789*0#";

	private TextView mNumber;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_keypad, container, false);
		mNumber = view.findViewById(R.id.number);
		GridLayout keys = view.findViewById(R.id.keys);
		for (char key : KEYS.toCharArray())
		{
			Button button = new Button(getContext());
			button.setText(String.valueOf(key));
			button.setOnClickListener(v -> mNumber.append(((Button) v).getText()));
			keys.addView(button);
		}
		view.findViewById(R.id.delete_btn).setOnClickListener(v -> {
			CharSequence number = mNumber.getText();
			if (number.length() > 0)
				mNumber.setText(number.subSequence(0, number.length() - 1));
		});
		view.findViewById(R.id.dial_btn).setOnClickListener(v -> dial());
		return view;
	}

	private void dial()
	{
		String number = mNumber.getText().toString();
		if (TextUtils.isEmpty(number))
			return;
		Utils.performCallAction(number, DialActionSet.dialActionSetForSingleTap(), "keypad", null);
		mNumber.setText("");
	}
}
