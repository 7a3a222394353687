/*
 * Wizard step that asks for the microphone permissions; the request code and permission set go to
 * PermissionFragment, and the title, text and image go into the fragment arguments.
 */
package cz.dorvezo.softphone.wizard;

import android.os.Bundle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.Permissions;

public class MicrophonePermissionFragment extends PermissionFragment
{
	public MicrophonePermissionFragment()
	{
		super(WelcomeWizardActivity.REQUEST_CODE_MICROPHONE, Permissions.MICROPHONE);

		Bundle bundle = new Bundle();
		bundle.putInt(KEY_TITLE, R.string.wizard_microphone_title);
		bundle.putString(KEY_TEXT, AndroidUtil.getString(R.string.form_permissions_microphone_description));
		bundle.putInt(KEY_IMAGE, R.drawable.form_permissions_microphone);
		setArguments(bundle);
	}
}
