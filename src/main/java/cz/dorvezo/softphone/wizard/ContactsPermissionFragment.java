/*
 * Wizard step that asks for the contacts permissions; its title, text and image are passed as
 * fragment arguments.
 */
package cz.dorvezo.softphone.wizard;

import android.os.Bundle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.Permissions;
import cz.dorvezo.softphone.contact.ContactsFragment;

public class ContactsPermissionFragment extends PermissionFragment
{
	public ContactsPermissionFragment()
	{
		super(WelcomeWizardActivity.REQUEST_CODE_CONTACTS, Permissions.CONTACT);

		Bundle bundle = new Bundle();
		bundle.putInt(KEY_TITLE, R.string.wizard_contacts_title);
		bundle.putString(KEY_TEXT, AndroidUtil.getString(R.string.form_permissions_contacts_description));
		bundle.putInt(KEY_IMAGE, R.drawable.form_permissions_contacts);
		setArguments(bundle);
	}

	@Override
	public boolean shouldBeShown()
	{
		// The address book setting is checked first; when it is off, the step is skipped without
		// looking at the permissions.
		return ContactsFragment.isAddressBookEnabled() && super.shouldBeShown();
	}
}
