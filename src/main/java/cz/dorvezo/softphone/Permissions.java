/*
 * Holds fixed groups of Android manifest permissions as shared static constants, each built once
 * with Permission.fromStrings from one or more permission strings.
 */
package cz.dorvezo.softphone;

import cz.dorvezo.libsoftphone.permission.Permission;

/**
 * DO NOT make this class more complex, for example by using Permission.Set;
 * keep it plain and simple
 */
public class Permissions {

	public static final Permission CAMERA = Permission.fromStrings(
			android.Manifest.permission.CAMERA);

	/**
	 * Groups reading and writing contacts into one value rather than two separate constants.
	 */
	public static final Permission CONTACT = Permission.fromStrings(
			android.Manifest.permission.READ_CONTACTS,
			android.Manifest.permission.WRITE_CONTACTS);

	public static final Permission MICROPHONE = Permission.fromStrings(
			android.Manifest.permission.RECORD_AUDIO);

	/**
	 * Bundles placing calls, reading phone state and seeing outgoing calls into one value.
	 */
	public static final Permission PHONE = Permission.fromStrings(
			android.Manifest.permission.CALL_PHONE,
			android.Manifest.permission.READ_PHONE_STATE,
			android.Manifest.permission.PROCESS_OUTGOING_CALLS);

	public static final Permission STORAGE = Permission.fromStrings(
			android.Manifest.permission.READ_EXTERNAL_STORAGE,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

	/**
	 * Lists both fine and coarse location in a single group.
	 */
	public static final Permission LOCATION = Permission.fromStrings(
			android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_COARSE_LOCATION
	);

}
