/*
 * Adds a delete mode to a home tab. The adapter reports its checked count through the listener
 * from getOnCheckedChangedListener. Any count above zero is edit mode, and each change rebuilds
 * the options menu so the delete item appears or goes. Deleting, back and leaving the tab all end
 * edit mode through exitEditMode, which also clears the adapter's checks.
 */
package cz.dorvezo.softphone.app;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.softphone.history.EditModeAdapter;
import cz.dorvezo.softphone.widget.SearchView;

/**
 * A home tab whose list enters edit mode once a row is checked: the menu then offers deleting
 * the checked rows, and back leaves edit mode.
 */
public abstract class EditModeFragment extends HomeFragment implements SearchView.Listener
{
	private static final int MENU_DELETE = Menu.FIRST + 10;

	private int mCheckedCount;

	protected abstract int getEditModeType();

	public abstract void deleteSelectedItems();

	protected abstract RemoteUser getEventForId(Integer groupIndex);

	protected abstract EditModeAdapter getAdapter();

	public boolean isEditMode()
	{
		return mCheckedCount > 0;
	}

	public void exitEditMode()
	{
		// Resetting the count here ends edit mode even when there is no adapter to report the
		// change.
		mCheckedCount = 0;
		if (getAdapter() != null)
			getAdapter().clearChecked();
		invalidateMenu();
	}

	protected EditModeAdapter.OnCheckedChanged getOnCheckedChangedListener()
	{
		return count -> {
			mCheckedCount = count;
			invalidateMenu();
		};
	}

	private void invalidateMenu()
	{
		if (getActivity() != null)
			getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Only the selected tab adds the item, since the pager keeps every tab's fragment alive
		// and each of them gets this callback.
		if (isEditMode() && isSelected())
		{
			// A single checked row names its remote party.
			int[] checked = getAdapter().getEventsToDelete();
			RemoteUser user = checked.length == 1 ? getEventForId(checked[0]) : null;
			// Uses the display name first, then the transport URI. With no name the title falls
			// back to the count, e.g., the plural string with 3 for three checked rows.
			String name = user == null ? null : user.getDisplayName() != null ? user.getDisplayName() : user.getTransportUri();
			String title = name != null ? AndroidUtil.getString(R.string.delete_item, name)
					: AndroidUtil.getString(R.string.delete_items, checked.length);
			menu.add(Menu.NONE, MENU_DELETE, 0, title).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == MENU_DELETE)
		{
			deleteSelectedItems();
			// Leaving edit mode after deleting resets the count and rebuilds the menu without the
			// delete item.
			exitEditMode();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onBackPressed()
	{
		if (isEditMode())
		{
			exitEditMode();
			return true;
		}
		return super.onBackPressed();
	}

	@Override
	protected void onDeselected()
	{
		super.onDeselected();
		// A tab left while in edit mode drops its checks, so coming back to it shows no stale
		// delete item.
		if (isEditMode())
			exitEditMode();
	}
}
