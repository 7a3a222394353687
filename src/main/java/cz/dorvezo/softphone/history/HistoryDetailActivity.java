/*
 * Shows one history group in detail. start puts the group's event ids in the intent, and
 * loadDetailInfo reloads those events from the engine into mGroup. It then builds the contact from
 * the first call's remote user, and createAdapter hands the same group to a HistoryDetailAdapter.
 * The delete item works in two steps: with nothing selected it starts edit mode, and with a
 * selection it deletes the selected rows.
 */
package cz.dorvezo.softphone.history;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.MenuItem;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.softphone.app.DetailActivity;
import cz.dorvezo.softphone.app.DetailActivityAdapter;
import cz.dorvezo.softphone.call.CallUtil;
import cz.dorvezo.softphone.contact.Contact;
import cz.dorvezo.theme.Theme;

/**
 * The calls of one history group with the person they were with; the delete action first lets
 * rows be selected, then deletes them.
 */
public class HistoryDetailActivity extends DetailActivity
{
	public static final String EXTRA_EVENT_IDS = "eventIds";

	/**
	 * Filled by loadDetailInfo, and the adapter is given this same list.
	 */
	private final HistoryGroup mGroup = new HistoryGroup();

	public static void start(@NonNull Context context, @NonNull HistoryGroup group)
	{
		long[] ids = new long[group.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = group.get(i).getEventId();
		context.startActivity(new Intent(context, HistoryDetailActivity.class).putExtra(EXTRA_EVENT_IDS, ids));
	}

	@Override
	protected DetailInfo loadDetailInfo()
	{
		long[] ids = getIntent().getLongArrayExtra(EXTRA_EVENT_IDS);
		// The engine may return events of any kind, and only call events are kept. A missing extra
		// loads nothing.
		for (Event event : Instance.Events.load(ids != null ? ids : new long[0]))
			if (event instanceof CallEvent)
				mGroup.add((CallEvent) event);
		// When none of the ids yields a call, there is no contact to show and the result is null.
		if (mGroup.isEmpty())
			return null;
		RemoteUser user = mGroup.get(0).getRemoteUser();
		return new ContactDetailInfo(Contact.create(user.getContactId(), CallUtil.getUserName(user), user.getTransportUri()));
	}

	@Override
	protected DetailActivityAdapter createAdapter()
	{
		return new HistoryDetailAdapter(this, mGroup, Theme.getColorInt("@contact_detail_number_color"));
	}

	@Override
	protected void initializeMenu()
	{
		super.initializeMenu();
		getToolbar().getMenu().add(0, MENU_DELETE, 0, R.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		if (item.getItemId() != MENU_DELETE)
			return super.onMenuItemClick(item);
		HistoryDetailAdapter adapter = (HistoryDetailAdapter) getAdapter();
		if (adapter.getDeleteCount() > 0)
			adapter.deleteSelectedItems();
		else
			adapter.startEditMode();
		return true;
	}
}
