/*
 * Tests InsertContactsService, which adds a row to each phone contact that lets it be called
 * through the app. The fake PhoneContacts provider answers queries by uri and records every insert
 * and update, in order, in static lists. The assertions read these lists by index. The second half
 * sends the resulting VIEW intent through InitialActivity and HomeActivity and checks that the
 * contact's number is dialled.
 */
package cz.dorvezo.softphone.contact;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cz.dorvezo.app.Provisioned;
import cz.dorvezo.cloudsoftphone.InitialActivity;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.app.HomeActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InsertContactsServiceTest
{
	/**
	 * The phone's contacts: one person with one number, and what is written to them.
	 */
	public static class PhoneContacts extends ContactsFragmentTest.AddressBook
	{
		/**
		 * Static so the test can read what the framework-created provider instance recorded. Index
		 * i holds the uri and values of the (i+1)-th write.
		 */
		static final List<Uri> sWrittenTo = new ArrayList<>();
		static final List<ContentValues> sWritten = new ArrayList<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			MatrixCursor cursor = new MatrixCursor(projection);
			// Rows are filled by position from the requested projection, one row per known uri,
			// and any other uri gives an empty cursor.
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI))
				cursor.addRow(new Object[] {"7", "Ann Adams"});
			else if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
				cursor.addRow(new Object[] {"+420100", "2", "70"});
			else if (uri.getPath().startsWith("/data/"))
				cursor.addRow(new Object[] {sWritten.get((int) ContentUris.parseId(uri) - 101).getAsString(projection[0])});
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			sWrittenTo.add(uri);
			sWritten.add(values);
			// Ids are 100 plus the write count, so the first write gets 101 and the third 103.
			return ContentUris.withAppendedId(uri, 100 + sWritten.size());
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			// An update is recorded as one more write and gets its own id.
			insert(uri, values);
			return 1;
		}
	}

	@Test
	public void phoneContactsGetACallViaAppRowThatCallsItsNumberThroughTheApp() throws Exception
	{
		Provisioned.start("");
		Context context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		// before the app's account exists there is nowhere to put the rows
		Robolectric.buildIntentService(InsertContactsService.class, new Intent()).create().handleIntent();
		// Nothing is written while no account of the app's type exists.
		assertEquals(0, PhoneContacts.sWrittenTo.size());
		String type = context.getString(R.string.softphone_account_type);
		shadowOf(AccountManager.get(context)).addAccount(new Account("Cloud Softphone", type));

		Robolectric.buildIntentService(InsertContactsService.class, new Intent()).create().handleIntent();

		// Write 0 creates the raw contact under the app's account type. Its id is 101, and the
		// data row at write 2 points at that id.
		assertEquals(ContactsContract.RawContacts.CONTENT_URI, PhoneContacts.sWrittenTo.get(0));
		assertEquals(type, PhoneContacts.sWritten.get(0).getAsString(ContactsContract.RawContacts.ACCOUNT_TYPE));
		ContentValues call = PhoneContacts.sWritten.get(2);
		String mimeType = context.getString(R.string.softphone_profile_mime_type);
		assertEquals(mimeType, call.getAsString(ContactsContract.Data.MIMETYPE));
		assertEquals("+420100", call.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
		assertEquals(101L, (long) call.getAsLong(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
		// Write 3 goes to the aggregation exceptions uri.
		assertEquals(ContactsContract.AggregationExceptions.CONTENT_URI, PhoneContacts.sWrittenTo.get(3));

		// the phone's contacts app opens the row
		CloudphoneContext.onProvisioned();
		// Id 103 is the third write, the data row asserted above, so the provider's /data/ branch
		// serves it.
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, 103), mimeType);
		assertEquals(InitialActivity.class.getName(), context.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		// InitialActivity forwards to HomeActivity, and setting that up places the call to
		// +420100.
		Intent home = shadowOf(Robolectric.buildActivity(InitialActivity.class, view).setup().get()).getNextStartedActivity();
		Robolectric.buildActivity(HomeActivity.class, home).setup();
		assertEquals("+420100", Instance.Calls.Conferences.getCalls(Instance.Calls.Conferences.getActive())[0].getRemoteUser().getTransportUri());

		// A plain dial intent also resolves to InitialActivity.
		assertEquals(InitialActivity.class.getName(),
				context.getPackageManager().resolveActivity(new Intent(Intent.ACTION_DIAL), 0).activityInfo.name);
	}
}
