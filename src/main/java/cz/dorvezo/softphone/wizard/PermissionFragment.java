/*
 * Base for wizard steps that request one group of runtime permissions under a fixed request code.
 */
package cz.dorvezo.softphone.wizard;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.permission.Permission;

public abstract class PermissionFragment extends WizardFragment
{
	private int mRequestCode;
	private Permission mPermissions;

	public int getRequestCode(){
		return mRequestCode;
	}

	public Permission getPermissions(){
		return mPermissions;
	}

	PermissionFragment(int mRequestCode,@NonNull Permission mPermissions)
	{
		this.mRequestCode = mRequestCode;
		this.mPermissions = mPermissions;
	}

	@Override
	public boolean shouldBeShown()
	{
		// Any permission that is not granted makes the step show; when every one is granted, or
		// none is listed, it is skipped.
		for(String permissionString : mPermissions.getPermissionStrings()){
			if(ContextCompat.checkSelfPermission(AndroidUtil.getApplicationContext(), permissionString) != PackageManager.PERMISSION_GRANTED){
				return true;
			}
		}

		return false;
	}

	@Override
	protected boolean onAgree()
	{
		// Everything is already granted, so there is nothing to ask and true lets the wizard go
		// on; otherwise the result goes to the activity's onRequestPermissionsResult under
		// getRequestCode, and false keeps the wizard waiting.
		if (!shouldBeShown())
		{
			return true;
		}

		ActivityCompat.requestPermissions(getActivity(),
										  getPermissions().getPermissionStrings(),
										  getRequestCode());
		return false;
	}

}
