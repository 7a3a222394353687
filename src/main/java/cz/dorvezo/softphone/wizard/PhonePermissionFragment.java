/*
 * Wizard step that asks for the phone permissions; it passes its request code and
 * Permissions.PHONE to PermissionFragment and its title, text and image as fragment arguments.
 */
package cz.dorvezo.softphone.wizard;

import android.os.Bundle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.Permissions;

public class PhonePermissionFragment extends PermissionFragment
{
	public PhonePermissionFragment()
	{
		super(WelcomeWizardActivity.REQUEST_CODE_PHONE, Permissions.PHONE);

		Bundle bundle = new Bundle();
		bundle.putInt(KEY_TITLE, R.string.wizard_phone_title);
		bundle.putString(KEY_TEXT, AndroidUtil.getString(R.string.form_permissions_phone_description));
		bundle.putInt(KEY_IMAGE, R.drawable.form_permissions_phone);
		setArguments(bundle);
	}
}
