/*
 * Creates, for each contact that has phone numbers, a raw contact under the first softphone
 * account, but only if that contact has none under the softphone account type yet. Each created
 * raw contact gets the contact's name, one softphone data row per phone number, and a
 * keep-together link to the contact's original raw contact. onHandleIntent walks the contacts and
 * asks lookupSoftphoneRawContact whether to skip each one. addContact appends operations to one
 * shared list, and commitChanges applies and empties that list in chunks and once at the end. A
 * contacts sync is then requested for the account.
 */
package cz.dorvezo.softphone.contact;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;

import cz.dorvezo.gui.softphone.R;

import java.util.ArrayList;

/**
 * This service searches phone contacts with phone numbers and adds a softphone raw contact for each of them
 * that does not have one yet, together with an aggregation exception linking it to the original raw contact.
 */
public class InsertContactsService extends IntentService
{
	/**
	 * Selects data rows of the standard phone MIME type for one aggregate contact; onHandleIntent
	 * fills both placeholders for each contact.
	 */
	private static final String PHONE_SELECTION = ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?";
	
	/**
	 * Values are read by position: index 0 gives the contact _ID and index 1 its display name.
	 */
	private static final String[] CONTACTS_PROJECTION = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME };
	/**
	 * Positions matter: addContact reads the number from index 0, the type from 1 and the original
	 * raw contact ID from 2.
	 */
	private static final String[] PHONE_PROJECTION = new String[]
			{
					ContactsContract.CommonDataKinds.Phone.NUMBER,
					ContactsContract.CommonDataKinds.Phone.TYPE,
					ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID
			};
	
	public InsertContactsService()
	{
		super("Insert contacts service");
	}
	
	@Override
	protected void onHandleIntent(@Nullable Intent intent)
	{
		ContentResolver resolver = getContentResolver();
		ArrayList<ContentProviderOperation> opList = new ArrayList<>();
		
		// Only accounts[0] is used below, for the lookup, the inserts and the sync request.
		Account[] accounts = AccountManager.get(this).getAccountsByType(getString(R.string.softphone_account_type));
		// Without that account there is nowhere to put the rows yet.
		if (accounts.length == 0)
			return;
		
		String softphoneProfileMimeType = getString(R.string.softphone_profile_mime_type);
		String appName = getString(R.string.app_name);
		
		String where = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " > 0";
		Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, CONTACTS_PROJECTION, where, null, null);
		try
		{
			if ((cursor != null) && (cursor.getCount() > 0))
			{
				while (cursor.moveToNext())
				{
					String[] whereArgs = new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, cursor.getString(cursor.getColumnIndex(CONTACTS_PROJECTION[0]))};
					
					// This cursor goes to addContact unmoved, so its loop starts before the first
					// row and visits every phone.
					Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONE_PROJECTION, PHONE_SELECTION, whereArgs, null);
					try {
						if (phoneCursor != null && phoneCursor.getCount() > 0) {
							String contactId = cursor.getString(cursor.getColumnIndex(CONTACTS_PROJECTION[0]));
							String contactName = cursor.getString(cursor.getColumnIndex(CONTACTS_PROJECTION[1]));
							
							// A result of 0 means no raw contact of the softphone account type
							// belongs to this contact, so one is queued; otherwise the contact is
							// skipped, which keeps repeated runs from adding duplicates.
							long softphoneRawContactId = lookupSoftphoneRawContact(resolver, contactId, accounts[0]);
							if (softphoneRawContactId == 0) { // contact not found
								addContact(opList, contactName, phoneCursor, accounts[0], softphoneProfileMimeType, appName);
								// The check runs only after a whole contact has been queued, so
								// that contact's back-references never span two batches; a chunk
								// can therefore exceed 250 by up to one contact's operations.
								if (opList.size() > 250) {    // let the batch execution in chunks
									commitChanges(opList, resolver);
								}
							}
						}
					} finally {
						if (phoneCursor != null) {
							phoneCursor.close();
						}
					}
				}
			}
			// Applies the rest. When the contacts cursor is null or empty, the list is empty and
			// nothing is applied, but the sync is still requested.
			commitChanges(opList, resolver);
			
			Bundle settingsBundle = new Bundle();
			settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			// The expedited and manual extras ask for the sync to run at once rather than on the
			// normal schedule.
			ContentResolver.requestSync(accounts[0], ContactsContract.AUTHORITY, settingsBundle);
			
		}
		finally
		{
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Returns the _ID of the first raw contact that belongs to the contact and has the account's
	 * type, or 0 when there is none; the account name is not matched.
	 */
	private long lookupSoftphoneRawContact(final ContentResolver resolver, String contactId, Account account)
	{
		long contactRawId = 0;
		
		String selection = ContactsContract.RawContacts.CONTACT_ID + "=? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + "=?";
		String[] selectionArgs = new String[] {contactId, account.type};
		
		Cursor cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] {ContactsContract.RawContacts._ID}, selection, selectionArgs, null);
		try {
			if ((cursor != null) && cursor.moveToFirst()) {
				contactRawId = Long.parseLong(cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts._ID)));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return contactRawId;
	}
	
	/**
	 * Every data row and the exception refer back to the raw contact insert by its index in
	 * opList, so they must be applied in the same batch. Example: with 3 operations already queued
	 * and 2 phones, the raw contact sits at index 3, the name at 4, the phones at 5 and 6 and the
	 * exception at 7, all pointing back to 3.
	 */
	private void addContact(ArrayList<ContentProviderOperation> opList, String name, Cursor phoneCursor, Account account, String mimeType, String appName)
	{
		int rawContactInsertIndex = opList.size();
		
		ContentProviderOperation.Builder builder;
		
		// Add representation of a raw contact (owned by our app) in a contacts database
		builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
		builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type);
		builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name);
		
		builder.withValue(ContactsContract.RawContacts.SYNC1, appName);
		
		opList.add(builder.build());
		
		// Add contact name
		builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex);
		builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
		opList.add(builder.build());
		
		// Add phone numbers
		while (phoneCursor.moveToNext())
		{
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			
			builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex);
			String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(PHONE_PROJECTION[0]));
			String phoneLabel = getString(R.string.app_call, appName, phoneNumber);
			
			builder.withValue(ContactsContract.Data.MIMETYPE, mimeType);
			builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber);
			builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phoneCursor.getString(phoneCursor.getColumnIndex(PHONE_PROJECTION[1])));
			builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, phoneLabel);
			builder.withValue(ContactsContract.Data.DATA10, account.type);
			
			opList.add(builder.build());
		}
		
		// Add entry to the aggregation exceptions
		if (phoneCursor.moveToFirst()) {
			// The phone loop has left the cursor past its last row, so it is rewound to the first
			// phone row, whose raw contact is the original one to pair with. With no rows, no
			// exception is queued.
			String rawContactId = phoneCursor.getString(phoneCursor.getColumnIndex(PHONE_PROJECTION[2]));
			
			// TYPE_KEEP_TOGETHER makes the provider keep both raw contacts aggregated into one
			// contact.
			builder = ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI);
			builder.withValueBackReference(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, rawContactInsertIndex);
			builder.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, rawContactId);
			builder.withValue(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER);
			
			opList.add(builder.build());
		}
	}
	
	/**
	 * commit of collected operations
	 */
	private void commitChanges(ArrayList<ContentProviderOperation> opList, ContentResolver resolver)
	{
		// The list is cleared whether applyBatch succeeds or not; if it throws, the trace is
		// printed and the failed batch is not tried again with the next one.
		if (opList.size() > 0)
		{
			try
			{
				resolver.applyBatch(ContactsContract.AUTHORITY, opList);
			} catch (RemoteException e)
			{
				e.printStackTrace();
			} catch (OperationApplicationException e)
			{
				e.printStackTrace();
			}
			opList.clear();
		}
	}
	
}
