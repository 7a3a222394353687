/*
 * Wizard step that offers to make this app the default dialer. Its arguments hold a title, an
 * image and a text formatted with the app name. shouldBeShown decides from the API level, the
 * current default dialer and the settings whether the step appears, and onAgree starts the dialer
 * change request.
 */
package cz.dorvezo.softphone.wizard;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.GsmCallUtil;

public class DialerPermissionFragment extends WizardFragment
{
	public DialerPermissionFragment()
	{
		Bundle args = new Bundle();
		args.putInt(KEY_TITLE, R.string.wizard_dialer_title);
		args.putString(KEY_TEXT, AndroidUtil.getString(R.string.wizard_permissions_dialer_description, AndroidUtil.getString(R.string.app_name)));
		args.putInt(KEY_IMAGE, R.drawable.form_permissions_dialer);
		setArguments(args);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public boolean shouldBeShown()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			// Only offered on Marshmallow and higher
			return false;
		}

		// Shown only when this app is not the default dialer (or there is none), asking is enabled,
		// and checkSystemFeature passes. All three must hold.
		ApplicationInfo defaultDialerApplicationInfo = GsmCallUtil.getDefaultSystemDialerApplicationInfo("");
		// Comparing package names tells whether the default dialer is this app; the null check
		// comes first, so equals is never called on a missing dialer.
		String currentApplicationPackageName = AndroidUtil.getApplicationContext().getPackageName();
		return (defaultDialerApplicationInfo == null || !defaultDialerApplicationInfo.packageName.equals(currentApplicationPackageName))
				&& SoftphoneGuiContext.instance().askToBecomeDefaultDialer.get()
				&& GsmCallUtil.checkSystemFeature();
	}

	@Override
	public boolean onAgree()
	{
		// Returns false so that the wizard does not move on here while the system request is
		// pending.
		GsmCallUtil.requestDialerPackageChange();
		return false;
	}
}
