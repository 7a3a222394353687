/*
 * Runs the contacts tab. It inflates a ContactListView, passes the search view's query to it, and
 * reloads it when the engine reports changed contacts or the contactSources setting changes. Each
 * time the tab is selected, it asks for the contacts permission if the address book is a source.
 * Once that is granted, it syncs the address book and adds the "call via app" rows. It also hooks
 * the toolbar's filter label to a popup that sets the list's source, and a tapped contact opens
 * its detail screen.
 */
package cz.dorvezo.softphone.contact;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.Permissions;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.util.GuiContactSource;
import cz.dorvezo.softphone.widget.SearchView;
import cz.dorvezo.util.ViewUtil;

/**
 * The contacts tab: the engine's contacts, found by the search view's query and filtered by their
 * source with the toolbar's contact filter.
 */
public class ContactsFragment extends HomeFragment implements SearchView.Listener, Listeners.OnContactsChanged, ContactAdapter.OnContactClicked
{
	/**
	 * Null until onCreateView runs. Only onContactsChanged checks for that; updateQueryString and
	 * the filter popup assume the view exists.
	 */
	private ContactListView mListView;

	/**
	 * @return whether the device's address book is a source: not for a business with its own
	 *         contacts
	 */
	public static boolean isAddressBookEnabled()
	{
		// isBusiness holds 0, 1 or 2, and only 2 turns the address book off, so consumer (0) and
		// plain business (1) both keep it.
		return SoftphoneGuiContext.instance().isBusiness.get() != 2;
	}

	public static boolean isMultipleContactSources()
	{
		// True only when the address book and the smart contacts are both sources.
		return isAddressBookEnabled() && Instance.Contacts.Smart.isEnabled();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_contacts, container, false);
		mListView = view.findViewById(R.id.list);
		mListView.setEmptyView(view.findViewById(R.id.empty));
		mListView.setOnContactClicked(this);
		// follows the settings' contact sources: a disabled one's contacts are left out
		SoftphoneGuiContext.instance().register(key -> mListView.reload(), SoftphoneGuiContext.instance().contactSources);
		return view;
	}

	@Override
	protected void onSelected()
	{
		super.onSelected();
		if (isAddressBookEnabled())
			Permissions.CONTACT.request((permission, status) -> {
				// The permission name is checked too, so a grant of some other permission from the
				// same request starts no sync.
				if (status == Permission.Status.Granted && android.Manifest.permission.READ_CONTACTS.equals(permission))
				{
					Instance.Contacts.sync(ContactSource.ADDRESS_BOOK);
					addCallViaAppRows();
				}
			});
		TextView filter = getHomeActionBarAdapter().getContactFilter();
		filter.setOnClickListener(this::showSourceFilter);
	}

	private void showSourceFilter(@NonNull View anchor)
	{
		PopupMenu popupMenu = new PopupMenu(getContext(), anchor);
		Menu menu = popupMenu.getMenu();
		menu.add(R.string.contact_source_all);
		menu.add(R.string.contact_source_address_book);
		menu.add(GuiContactSource.SMART_CONTACT.getLabel());
		popupMenu.setOnMenuItemClickListener(item -> {
			// Indexes follow the order the three items were added. The first maps to a null source
			// (no filtering), the second to ADDRESS_BOOK and the third to SMART. The tapped item
			// is matched by identity, so tapping the second item sets ADDRESS_BOOK.
			String[] sources = {null, ContactSource.ADDRESS_BOOK.name(), ContactSource.SMART.name()};
			for (int i = 0; i < menu.size(); i++)
				if (menu.getItem(i) == item)
					mListView.setSource(sources[i]);
			((TextView) anchor).setText(item.getTitle());
			return true;
		});
		ViewUtil.API.applyFontToMenu(menu, true);
		popupMenu.show();
	}

	@Override
	public void onContactsChanged(@NonNull ContactSource contactSource)
	{
		if (mListView != null)
			mListView.reload();
	}

	@Override
	public void updateQueryString(String query)
	{
		mListView.updateQueryString(query);
	}

	@Override
	public void onContactClicked(@NonNull Contact contact, @NonNull ContactAdapter.ClickType clickType)
	{
		ContactDetailActivity.start(getContext(), contact);
	}

	/**
	 * Adds the app's account, if it isn't there yet, and lets {@link InsertContactsService} give
	 * the phone's contacts their "call via app" rows.
	 */
	private void addCallViaAppRows()
	{
		Context context = getContext();
		Account account = new Account(context.getString(R.string.app_name), context.getString(R.string.softphone_account_type));
		// addAccountExplicitly returns false when the account can't be added, for example when it
		// is already there, so automatic sync is switched on only when it adds it. The service is
		// still started on every grant.
		if (AccountManager.get(context).addAccountExplicitly(account, null, null))
			ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
		context.startService(new Intent(context, InsertContactsService.class));
	}
}
