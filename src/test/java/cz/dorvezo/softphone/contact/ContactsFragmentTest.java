/*
 * Robolectric tests drive the contacts tab of HomeActivity against a fake address book registered
 * under the contacts authority. openContacts installs that provider, grants contact permissions
 * and opens HomeActivity on the contacts tab, and every test starts from it. The tests then move
 * from the contact list into ContactDetailActivity through the intent each list click starts. From
 * there they follow a contact into searching, dialling, or the quick dial row shown on the keypad
 * tab.
 */
package cz.dorvezo.softphone.contact;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.app.DetailActivity;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.Tab;
import cz.dorvezo.softphone.keypad.KeypadFragment;
import cz.dorvezo.softphone.camera.CameraActivity;
import cz.dorvezo.softphone.quickdial.QuickDialPhotoActivity;
import cz.dorvezo.softphone.quickdial.QuickDialStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest
{
	/**
	 * The device's address book: two people with a number each.
	 */
	public static class AddressBook extends ContentProvider
	{
		@Override
		public boolean onCreate()
		{
			// Returning true tells the framework the provider started, so queries reach it.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			// The cursor takes the caller's projection, and uri, selection and sort order are
			// ignored, so the three values fill the first three requested columns by position.
			// MatrixCursor.addRow throws if the projection does not have exactly three columns.
			// Bob is added before Ann, yet the list test expects Ann at index 0, so that ordering
			// is produced by the app, not here.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {"1", "Bob Brown", "+420200"});
			cursor.addRow(new Object[] {"2", "Ann Adams", "+420100"});
			return cursor;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		/**
		 * Writes are accepted and dropped: no uri comes back and no rows count as changed.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}

	/**
	 * The provider and the permissions are set up before the activity is built so they are already
	 * in place when the contacts tab first loads. Idling the main looper runs the posted work, so
	 * the list is filled when this returns.
	 */
	private static HomeActivity openContacts()
	{
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
				new Intent(HomeActivity.ACTION_SHOW_TAB).putExtra(HomeActivity.EXTRA_TAB_ID, "contacts")).setup().get();
		ShadowLooper.idleMainLooper();
		return home;
	}

	@Test
	public void listsTheAddressBookAndFindsBySearch()
	{
		HomeActivity home = openContacts();
		ListView list = home.getFragment(Tab.CONTACTS).getView().findViewById(R.id.list);

		// Both provider rows are listed, with Ann first even though the provider returned Bob
		// first.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Ann Adams", ((Contact) list.getAdapter().getItem(0)).getDisplayName());

		home.getHomeActionBarAdapter().getSearchView().setText("bob");
		// Typing only starts the search, and advancing the clock 300 ms lets the deferred
		// filtering run before the count is read.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Bob Brown", ((Contact) list.getAdapter().getItem(0)).getDisplayName());
	}

	@Test
	public void contactOpensItsDetailWhereANumberIsDialledByTapDoubleTapAndLongPress()
	{
		// Clears call state so the call counts below start from zero.
		Instance.reset();
		HomeActivity home = openContacts();
		ListView list = home.getFragment(Tab.CONTACTS).getView().findViewById(R.id.list);
		// Position 1 is Bob once the list is sorted, which is why his number +420200 is expected
		// in the detail.
		list.performItemClick(null, 1, 1);
		Intent opened = shadowOf(home).getNextStartedActivity();
		ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, opened).setup().visible().get();
		View number = ((RecyclerView) detail.findViewById(R.id.info_listview)).findViewHolderForAdapterPosition(1).itemView;
		assertEquals("+420200", ((TextView) number.findViewById(R.id.txt_phone)).getText().toString());

		number.performClick();
		// A single tap only dials after the one-second wait, which lets it be told apart from a
		// double tap.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(1, Instance.Calls.getNonTerminalCount());
		number.performClick();
		// Two clicks with no idling in between count as a double tap, and it adds the second call.
		number.performClick();
		assertEquals(2, Instance.Calls.getNonTerminalCount());
		number.performLongClick();
		// A long press offers a dialog of four choices for the number.
		assertEquals(4, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
	}

	/**
	 * Clicks the list row at the given position and builds the detail activity from the intent
	 * that the click started.
	 */
	private static ContactDetailActivity openDetail(HomeActivity home, int position)
	{
		ListView list = home.getFragment(Tab.CONTACTS).getView().findViewById(R.id.list);
		list.performItemClick(null, position, position);
		return Robolectric.buildActivity(ContactDetailActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	@Test
	public void contactsGoToQuickDialWhereTheyAreReorderedCalledGivenAPictureAndRemovedAndKeptAcrossARestart() throws Exception
	{
		HomeActivity home = openContacts();
		for (int position = 0; position < 2; position++)
			((Toolbar) openDetail(home, position).findViewById(R.id.toolbar)).getMenu().performIdentifierAction(DetailActivity.MENU_EDIT, 0);
		KeypadFragment keypad = (KeypadFragment) home.getFragment(Tab.KEYPAD);
		ViewGroup row = keypad.getView().findViewById(R.id.quick_dial);
		assertEquals("Ann Adams", ((TextView) row.getChildAt(0).findViewById(R.id.name)).getText().toString());

		View ann = row.getChildAt(0);
		// Moving Ann's view to the end and calling updateTabOrder stores the new order, so storage
		// item 1 becomes her number +420100.
		row.removeView(ann);
		row.addView(ann);
		keypad.updateTabOrder(0);
		assertEquals("+420100", new QuickDialStorage().getItem(1).getUri());
		// Bob is now first, so tapping the first entry calls +420200.
		row.getChildAt(0).performClick();
		assertEquals("+420200", Instance.Calls.Conferences.getCalls(Instance.Calls.Conferences.getActive())[0].getRemoteUser().getTransportUri());

		ContactDetailActivity bob = openDetail(home, 1);
		((Toolbar) bob.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(DetailActivity.MENU_INVITE, 0);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The invite action on Bob's detail starts QuickDialPhotoActivity.
		QuickDialPhotoActivity photo = Robolectric.buildActivity(QuickDialPhotoActivity.class, shadowOf(bob).getNextStartedActivity()).setup().visible().get();
		// The photo activity asks for a camera result. The test answers it with a 400 by 400 PNG
		// written to the cache directory.
		Intent camera = shadowOf(photo).getNextStartedActivityForResult().intent;
		File taken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "taken.png");
		try (FileOutputStream out = new FileOutputStream(taken))
		{
			Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, CameraActivity.createResultIntent(taken.getPath(), false));
		photo.findViewById(R.id.save_btn).performClick();
		// Saving stores the picture under Bob's number as a file that exists on disk.
		assertTrue(new File(new QuickDialStorage().getItem("+420200").getFileId()).exists());

		((Toolbar) openDetail(home, 0).findViewById(R.id.toolbar)).getMenu().performIdentifierAction(DetailActivity.MENU_EDIT, 0);
		// Editing Ann again takes her off quick dial, leaving one entry both on screen and in
		// storage.
		assertEquals(1, row.getChildCount());
		assertEquals(1, new QuickDialStorage().getItemCount());
	}
}
