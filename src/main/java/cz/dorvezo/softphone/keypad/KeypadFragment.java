/*
 * Builds the keypad tab: a grid of key buttons writes into a number field, the dial button calls
 * that number and then clears it, and a draggable row above shows the quick dial items. The row is
 * rebuilt from the shared quick dial storage whenever the storage reports a change. After a drag,
 * the new order of the row is written back to the storage. Each item view carries its item's id as
 * its tag, which is how the row maps back to storage entries.
 */
package cz.dorvezo.softphone.keypad;

import android.graphics.Bitmap;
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
import cz.dorvezo.softphone.graphics.drawable.ContactDrawable;
import cz.dorvezo.softphone.quickdial.QuickDialItem;
import cz.dorvezo.softphone.quickdial.QuickDialStorage;
import cz.dorvezo.softphone.quickdial.QuickDialUtil;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.DragLinearLayout;
import cz.dorvezo.softphone.widget.QuickDialCircleView;
import cz.dorvezo.util.Units;

/**
 * The keypad tab: keys type a number, the dial button dials it. Above them, the quick dial items:
 * a tap calls one, dragging one moves it.
 */
public class KeypadFragment extends HomeFragment implements QuickDialStorage.ChangeCallback, DragLinearLayout.OnTabOrderChanged
{
	/**
	 * The twelve key characters; each becomes one button, added to the grid in this order.
	 */
	private static final String KEYS = "123456789*0#";

	private TextView mNumber;
	private DragLinearLayout mQuickDial;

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
			// Each key appends its own label, so the field holds exactly the characters tapped.
			button.setOnClickListener(v -> mNumber.append(((Button) v).getText()));
			keys.addView(button);
		}
		// Removes only the last character; on an empty field it does nothing.
		view.findViewById(R.id.delete_btn).setOnClickListener(v -> {
			CharSequence number = mNumber.getText();
			if (number.length() > 0)
				mNumber.setText(number.subSequence(0, number.length() - 1));
		});
		view.findViewById(R.id.dial_btn).setOnClickListener(v -> dial());
		mQuickDial = view.findViewById(R.id.quick_dial);
		mQuickDial.setTabOrderChangedListener(this);
		// Registered for the life of the view; the storage calls onStorageChanged on later
		// changes, and the direct call below builds the first row.
		QuickDialUtil.getStorage().registerCallback(this);
		onStorageChanged();
		return view;
	}

	@Override
	public void onDestroyView()
	{
		// Unregistered here so the storage no longer calls onStorageChanged once the views are
		// gone.
		QuickDialUtil.getStorage().unRegisterCallback(this);
		super.onDestroyView();
	}

	@Override
	public void onStorageChanged()
	{
		QuickDialStorage storage = QuickDialUtil.getStorage();
		// The row is rebuilt from scratch on every change, so its order always follows the
		// storage's order.
		mQuickDial.removeAllViews();
		for (int i = 0; i < storage.getItemCount(); i++)
		{
			QuickDialItem item = storage.getItem(i);
			View itemView = LayoutInflater.from(getContext()).inflate(R.layout.quick_dial_item, mQuickDial, false);
			// The id tag is what updateTabOrder reads back to find each dragged view's storage
			// entry.
			itemView.setTag(item.getId());
			((TextView) itemView.findViewById(R.id.name)).setText(item.getDisplayName());
			Bitmap photo = QuickDialUtil.loadLargePhoto(getContext(), item);
			((QuickDialCircleView) itemView.findViewById(R.id.avatar)).setBitmap(photo != null ? photo
					: ContactDrawable.getNotificationBitmap(null, item.getDisplayName(), item.getUri(), Units.dp(48)));
			itemView.setOnClickListener(v -> Utils.performCallAction(item.getUri(), DialActionSet.dialActionSetForSingleTap(), "quick_dial", null));
			mQuickDial.addDragView(itemView, itemView);
		}
	}

	/**
	 * An item was dragged to another place: the storage takes the row's order.
	 */
	@Override
	public void updateTabOrder(int offset)
	{
		QuickDialStorage storage = QuickDialUtil.getStorage();
		// Callbacks are off while reordering, so the moves and the save do not trigger
		// onStorageChanged, which would clear and rebuild the row being read.
		storage.unRegisterCallback(this);
		for (int i = 0; i < mQuickDial.getChildCount(); i++)
			storage.moveItem(storage.getItemIndex((String) mQuickDial.getChildAt(i).getTag()), i);
		storage.save();
		storage.registerCallback(this);
	}

	private void dial()
	{
		String number = mNumber.getText().toString();
		// An empty field dials nothing, and the field is kept as it is.
		if (TextUtils.isEmpty(number))
			return;
		Utils.performCallAction(number, DialActionSet.dialActionSetForSingleTap(), "keypad", null);
		mNumber.setText("");
	}
}
