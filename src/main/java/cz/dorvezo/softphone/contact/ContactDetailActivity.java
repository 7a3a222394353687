/*
 * Shows a contact's details through DetailActivity and manages its quick dial entry from the
 * toolbar menu. The contact travels in the intent by contact id or, without one, by display name
 * and first number, and Contact.from rebuilds it. The menu uses MENU_EDIT for adding or removing
 * the quick dial item and MENU_INVITE for its picture. After each add or remove the storage is
 * saved and the menu rebuilt.
 */
package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import java.io.File;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;

import cz.dorvezo.softphone.app.DetailActivity;
import cz.dorvezo.softphone.app.DetailActivityAdapter;
import cz.dorvezo.softphone.quickdial.QuickDialItem;
import cz.dorvezo.softphone.quickdial.QuickDialPhotoActivity;
import cz.dorvezo.softphone.quickdial.QuickDialStorage;
import cz.dorvezo.softphone.quickdial.QuickDialUtil;

/**
 * A contact's numbers, addresses and other details; its menu adds the contact to quick dial or
 * removes it, and gives its quick dial item a picture.
 */
public class ContactDetailActivity extends DetailActivity
{
	public static void start(@NonNull Context context, @NonNull Contact contact)
	{
		Intent intent = new Intent(context, ContactDetailActivity.class);
		// A contact without an id is passed as its display name and first number. The number is
		// null when the contact has no phone.
		if (contact.getContactId() != null)
			intent.putExtra(Contact.INTENT_EXTRA_CONTACT, contact.getContactId());
		else
			intent.putExtra(Contact.INTENT_EXTRA_DISPLAY_NAME, contact.getDisplayName())
					.putExtra(Contact.INTENT_EXTRA_URI, contact.getFirstPhone() != null ? contact.getFirstPhone().uri : null);
		context.startActivity(intent);
	}

	@Override
	protected DetailInfo loadDetailInfo()
	{
		Contact contact = Contact.from(getIntent());
		return contact == null ? null : new ContactDetailInfo(contact);
	}

	@Override
	protected DetailActivityAdapter createAdapter()
	{
		return new ContactDetailAdapter(this, getContact());
	}

	/**
	 * @return the contact's first number, which quick dial calls
	 */
	@Nullable
	private String getQuickDialUri()
	{
		Contact.Entry phone = getContact().getFirstPhone();
		// The first phone's cUri is the quick dial key. A contact with no phone gives null, which
		// means no quick dial.
		return phone == null ? null : phone.cUri;
	}

	/**
	 * Offers adding the contact to quick dial, or removing it.
	 */
	@Override
	protected void initializeMenu()
	{
		super.initializeMenu();
		String uri = getQuickDialUri();
		// Without a number, no quick dial items are added to the menu.
		if (uri == null)
			return;
		boolean added = QuickDialUtil.getStorage().getItem(uri) != null;
		// One item switches between add and remove, depending on whether the storage holds the
		// uri.
		getToolbar().getMenu().add(0, MENU_EDIT, 0, added ? R.string.quick_dial_remove : R.string.quick_dial_add);
		if (added)
			getToolbar().getMenu().add(0, MENU_INVITE, 0, R.string.quick_dial_photo);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		if (item.getItemId() == MENU_INVITE)
		{
			QuickDialPhotoActivity.start(this, getQuickDialUri());
			return true;
		}
		if (item.getItemId() != MENU_EDIT)
			return super.onMenuItemClick(item);
		QuickDialStorage storage = QuickDialUtil.getStorage();
		String uri = getQuickDialUri();
		// deleteItem returns null when nothing was stored under the uri, so the click adds the
		// item instead. For example, the first click adds the item and the second removes it.
		if (storage.deleteItem(uri) == null)
		{
			File photo = getContact().getLargePhotoPath();
			// The uri serves as both the item's key and its number. The photo path is null when
			// the contact has no large photo.
			storage.mergeItem(new QuickDialItem(uri, getContact().getDisplayName(), uri, photo == null ? null : photo.getPath()),
					new MergeableNodeAttributes());
		}
		storage.save();
		// The menu is rebuilt so the label and the picture item follow the new state.
		initializeMenu();
		return true;
	}
}
