package cz.dorvezo.libsoftphone.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import cz.dorvezo.ali.AndroidUtil;

/**
 * A set of runtime permissions. A request reports each permission's status to its listener:
 * granted ones at once, the others after the current activity has asked the user.
 */
public class Permission
{
	public enum Status
	{
		Granted,
		Denied,
		/** Denied, and the system asks the user no more: only the app's settings grant it */
		DeniedPermanently
	}

	public interface OnResult
	{
		void onPermission(@NonNull String permission, @NonNull Status status);
	}

	private static int sNextRequestCode = 0x5045;
	private static final List<Pending> sPending = new ArrayList<>();

	private static final class Pending
	{
		final int requestCode;
		final OnResult listener;

		Pending(int requestCode, OnResult listener)
		{
			this.requestCode = requestCode;
			this.listener = listener;
		}
	}

	@NonNull private final String[] mPermissions;

	private Permission(@NonNull String[] permissions)
	{
		mPermissions = permissions;
	}

	@NonNull
	public static Permission fromStrings(@NonNull String... permissions)
	{
		return new Permission(permissions);
	}

	@NonNull
	public String[] getPermissionStrings()
	{
		return mPermissions.clone();
	}

	public void request(@NonNull OnResult listener)
	{
		List<String> missing = new ArrayList<>();
		for (String permission : mPermissions)
		{
			if (AndroidUtil.checkPermission(permission))
				listener.onPermission(permission, Status.Granted);
			else
				missing.add(permission);
		}
		if (missing.isEmpty())
			return;
		Context context = AndroidUtil.getContext();
		if (!(context instanceof Activity))
		{
			for (String permission : missing)
				listener.onPermission(permission, Status.Denied);
			return;
		}
		int requestCode;
		synchronized (sPending)
		{
			requestCode = sNextRequestCode++ & 0xffff;
			sPending.add(new Pending(requestCode, listener));
		}
		ActivityCompat.requestPermissions((Activity) context, missing.toArray(new String[0]), requestCode);
	}

	/**
	 * Hands the user's answer from the activity to the listener of that request.
	 *
	 * @return whether the request was one of these
	 */
	public static boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] results)
	{
		Pending pending = null;
		synchronized (sPending)
		{
			for (Pending p : sPending)
				if (p.requestCode == requestCode)
					pending = p;
			if (pending == null)
				return false;
			sPending.remove(pending);
		}
		Context context = AndroidUtil.getContext();
		for (int i = 0; i < permissions.length; i++)
		{
			Status status = i < results.length && results[i] == PackageManager.PERMISSION_GRANTED ? Status.Granted : Status.Denied;
			if (status == Status.Denied && context instanceof Activity
					&& !ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permissions[i]))
				status = Status.DeniedPermanently;
			pending.listener.onPermission(permissions[i], status);
		}
		return true;
	}
}
