/*
 * Robolectric tests of the preferences forms and the screens they open. Helpers open a
 * PreferencesActivity by form name or intent, find views by their exact text with a depth-first
 * walk of the view tree, click rows, drag rows of a RecyclerView through its adapter's touch
 * callback, and fetch the latest dialog. Each action idles the main looper so that posted UI work
 * is done before the asserts. Most tests change a value on screen and then pause, stop and destroy
 * the controller, and only after that check the stored setting in GuiContext, the engine or shared
 * preferences, often reopening the form to see the stored value shown again.
 */
package cz.dorvezo.forms.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cz.dorvezo.app.Application;
import cz.dorvezo.app.Provisioned;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.nrewrite.NRewriting;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.settings.DraggableAdapter;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.Tab;
import cz.dorvezo.softphone.contact.ContactsFragmentTest;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.content.receiver.BootReceiver;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.theme.Theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest
{
	@Before
	public void setUp() throws Exception
	{
		// Provisions with a title, which the account edit form later shows as "Office".
		Provisioned.start("<title>Office</title>");
		// the theme of an earlier test's data folder would stay loaded
		Theme.instance().reload();
	}

	private static ActivityController<PreferencesActivity> open(Intent intent)
	{
		// setup() takes the activity through create, start and resume so the form is on screen,
		// and idling lets its posted layout work finish.
		ActivityController<PreferencesActivity> controller = Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	private static ActivityController<PreferencesActivity> open(String form)
	{
		// The form name picks which form is built, for example "settings" or "security".
		return open(new Intent().putExtra(PreferencesActivity.FORM_NAME, form));
	}

	/**
	 * @return the view in the tree whose text is that, or null
	 */
	private static TextView find(View view, String text)
	{
		// Matches the whole text exactly and returns the first match in pre-order. On no match it
		// returns null, so callers that dereference the result fail with a NullPointerException
		// rather than a failed assertion.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return (TextView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				TextView found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	private static TextView find(android.app.Activity activity, String text)
	{
		return find(activity.getWindow().getDecorView(), text);
	}

	/**
	 * @return whether the item of that title shows
	 */
	private static boolean shows(android.app.Activity activity, String title)
	{
		TextView view = find(activity, title);
		// isShown() is false when the view or any ancestor is not visible, so an item that is in
		// the tree but hidden counts as not showing.
		return view != null && view.isShown();
	}

	private static void click(View view)
	{
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	private static RecyclerView list(View view)
	{
		// Returns the first RecyclerView in depth-first order, so on a form with several lists the
		// first one is used.
		if (view instanceof RecyclerView)
			return (RecyclerView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			RecyclerView found = list(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Drags the list's row from one position to another and drops it there.
	 */
	private static void drag(RecyclerView list, int from, int to)
	{
		// Positions are adapter positions, and both rows must be laid out, or the view holders
		// come back null.
		RecyclerView.ViewHolder dragged = list.findViewHolderForAdapterPosition(from);
		// Only works for adapters that implement DraggableAdapter.
		android.support.v7.widget.helper.ItemTouchHelper.Callback callback = ((DraggableAdapter) list.getAdapter()).getTouchCallback();
		callback.onMove(list, dragged, list.findViewHolderForAdapterPosition(to));
		// onMove only reorders the rows; clearView is the callback for the end of the drag, so the
		// drop is completed here.
		callback.clearView(list, dragged);
		ShadowLooper.idleMainLooper();
	}

	private static Dialog dialog()
	{
		// Idling first lets a dialog that was posted, rather than shown at once, become the latest
		// one.
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void homeMenuOpensSettingsWhoseRowsOpenTheirScreens()
	{
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The settings menu item must start PreferencesActivity, and the test opens it with that
		// same intent.
		shadowOf(home).clickMenuItem(cz.dorvezo.gui.softphone.R.id.settings);
		Intent settings = shadowOf(home).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());
		PreferencesActivity form = open(settings).get();
		assertEquals("Settings", form.getTitle().toString());
		// Pairs of a row title and the class of the activity that clicking that row must start.
		String[][] rows = {{"SIP log", SipLogActivity.class.getName()}, {"Web callback", WebCallbackAutoAnswerActivity.class.getName()},
				{"Web sign-in", WebAuthenticationActivity.class.getName()}, {"Number rewriting", RewritingActivity.class.getName()}};
		for (String[] row : rows)
		{
			// The row holding the title is clicked, not the title text itself.
			click((View) find(form, row[0]).getParent());
			assertEquals(row[1], shadowOf(form).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void fileWidgetKeepsTheChosenFile() throws Exception
	{
		ActivityController<PreferencesActivity> controller = open("settings");
		PreferencesActivity form = controller.get();
		assertNotNull(find(form, "No file chosen"));
		click((View) find(form, "TLS client certificate").getParent());
		Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The picker asks for PKCS#12 content through ACTION_GET_CONTENT.
		assertEquals("application/x-pkcs12", pick.getType());
		Uri chosen = Uri.parse("content://files.example/documents/client.p12");
		// Registers the bytes "PKCS" behind the chosen URI so the form can read the content.
		shadowOf(form.getContentResolver()).registerInputStream(chosen, new ByteArrayInputStream("PKCS".getBytes(StandardCharsets.UTF_8)));
		shadowOf(form).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(chosen));
		// After the result comes back, the form shows the last path segment of the URI.
		assertNotNull(find(form, "client.p12"));
		controller.pause().stop().destroy();
		// The stored setting is a file path whose file holds the same four bytes, so the content
		// itself is kept, not just the URI.
		File kept = new File(GuiContext.instance().tlsCertificate.get());
		assertEquals("PKCS", new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8));
		assertNotNull(find(open("settings").get(), "client.p12"));
	}

	@Test
	public void permissionWidgetGrantsAndShowsWhatItsConditionGuards()
	{
		PreferencesActivity form = open("settings").get();
		// Before the grant, the Contacts permission row shows and the Contact sources item it
		// guards is hidden.
		assertTrue(shows(form, "Contacts"));
		assertTrue(!shows(form, "Contact sources"));
		ViewGroup row = (ViewGroup) find(form, "Contacts").getParent();
		Button grant = null;
		// The loop keeps the last Button in the row, which is taken to be the grant button.
		for (int i = 0; i < row.getChildCount(); i++)
			if (row.getChildAt(i) instanceof Button)
				grant = (Button) row.getChildAt(i);
		click(grant);
		String[] requested = shadowOf(form).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.READ_CONTACTS, requested[0]);
		// Robolectric does not answer the request, so the test grants the permission in the shadow
		// application and delivers the result itself. A result of 0 is PERMISSION_GRANTED.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(requested);
		form.onRequestPermissionsResult(shadowOf(form).getLastRequestedPermission().requestCode, requested, new int[] {0});
		ShadowLooper.idleMainLooper();
		assertTrue(!shows(form, "Contacts"));
		assertTrue(shows(form, "Contact sources"));
	}

	@Test
	public void recordingStorageKeepsAWritableFolderOnly() throws Exception
	{
		ActivityController<PreferencesActivity> controller = open("settings");
		PreferencesActivity form = controller.get();
		assertTrue(shows(form, "Internal storage"));
		View recordings = (View) find(form, "Recordings").getParent();
		click(recordings);
		((AlertDialog) dialog()).getListView().performItemClick(null, 1, 1);
		assertTrue(shows(form, "External storage"));
		// a folder that doesn't exist is refused and the choice before stays
		click(recordings);
		((AlertDialog) dialog()).getListView().performItemClick(null, 2, 2);
		AlertDialog path = (AlertDialog) dialog();
		// The path field is the first child of the dialog's custom frame.
		EditText input = (EditText) ((ViewGroup) path.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
		input.setText("/no/such/folder");
		click(path.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(shows(form, "External storage"));
		click(recordings);
		((AlertDialog) dialog()).getListView().performItemClick(null, 2, 2);
		path = (AlertDialog) dialog();
		// a folder whose name holds "external" is still a custom one
		File folder = Files.createTempDirectory("external-recordings").toFile();
		((EditText) ((ViewGroup) path.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText(folder.getPath());
		click(path.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(shows(form, "Custom folder: " + folder.getPath()));
		controller.pause().stop().destroy();
		// The custom folder is stored as its plain path.
		assertEquals(folder.getPath(), GuiContext.instance().recordingStorage.get());
		assertTrue(shows(open("settings").get(), "Custom folder: " + folder.getPath()));

		CallEvent call = Instance.Calls.dial("sip:200@example.test", "a1", false);
		Instance.Remote.answer(call);
		Instance.Calls.record(call, true);
		// A recording of an answered call must be written straight into the chosen folder.
		assertEquals(folder, new File(call.getRecording()).getParentFile());
	}

	@Test
	public void securityOptionDraggedUnderDisabledIsStoredAsDisabled()
	{
		ActivityController<PreferencesActivity> controller = open("security");
		RecyclerView sdes = list(controller.get().getWindow().getDecorView());
		// rows: Enabled, AES_CM_128_HMAC_SHA1_80, AES_CM_128_HMAC_SHA1_32, Disabled
		drag(sdes, 1, 3);
		controller.pause().stop().destroy();
		// Both settings are comma-terminated lists. After the drag, only the 32 suite is enabled
		// and the 80 suite is disabled.
		assertEquals("AES_CM_128_HMAC_SHA1_80,", GuiContext.instance().sdesDisabledCipherSuites.get());
		assertEquals("AES_CM_128_HMAC_SHA1_32,", GuiContext.instance().sdesCipherSuites.get());
		sdes = list(open("security").get().getWindow().getDecorView());
		// On reopening, the rows are Enabled, the 32 suite, Disabled, the 80 suite, so position 2
		// holds the Disabled header.
		assertEquals("Disabled", ((TextView) sdes.findViewHolderForAdapterPosition(2).itemView).getText().toString());
	}

	@Test
	public void contactSourcesKeepTheirOrderAndOpenTheSourceForm()
	{
		// Without the contacts permission the Contact sources list is hidden.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		ActivityController<PreferencesActivity> controller = open("settings");
		PreferencesActivity form = controller.get();
		RecyclerView sources = list(form.getWindow().getDecorView());
		// The start order is not fixed, so the test reads which source sits at position 1.
		// Dragging 2 to 1 swaps the two sources, so the expected stored order is the reverse: if
		// "Phone contacts" starts first, "SMART,ADDRESS_BOOK" is expected.
		String first = find(sources.findViewHolderForAdapterPosition(1).itemView, "Phone contacts") != null ? "ADDRESS_BOOK" : "SMART";
		drag(sources, 2, 1);
		// In this list the title's grandparent is the clickable row.
		click((View) find(form, "Phone contacts").getParent().getParent());
		Intent source = shadowOf(form).getNextStartedActivity();
		assertEquals("addressbook", source.getStringExtra(PreferencesActivity.FORM_NAME));
		// The source form gets both its form name and the row's label.
		assertEquals("Phone contacts", source.getStringExtra(PreferencesActivity.LABEL));
		controller.pause().stop().destroy();
		assertEquals(first.equals("SMART") ? "ADDRESS_BOOK,SMART" : "SMART,ADDRESS_BOOK", GuiContext.instance().contactSources.get());
		// a disabled source opens nothing, and its contacts are left out of the contacts tab on screen
		Robolectric.setupContentProvider(ContactsFragmentTest.AddressBook.class, ContactsContract.AUTHORITY);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
				new Intent(HomeActivity.ACTION_SHOW_TAB).putExtra(HomeActivity.EXTRA_TAB_ID, "contacts")).setup().get();
		ShadowLooper.idleMainLooper();
		ListView contacts = home.getFragment(Tab.CONTACTS).getView().findViewById(cz.dorvezo.gui.softphone.R.id.list);
		// With the address book enabled, the tab lists two rows.
		assertEquals(2, contacts.getAdapter().getCount());
		// the tab's own permission request
		shadowOf(home).clearNextStartedActivities();
		controller = open("settings");
		form = controller.get();
		sources = list(form.getWindow().getDecorView());
		// Moves "Phone contacts" from wherever it now sits, position 1 or 2, down to position 3.
		drag(sources, find(sources.findViewHolderForAdapterPosition(1).itemView, "Phone contacts") != null ? 1 : 2, 3);
		// a disabled source shows no description, at once
		assertNull(find(form, "The device's address book"));
		click((View) find(form, "Phone contacts").getParent().getParent());
		assertNull(shadowOf(form).getNextStartedActivity());
		controller.pause().stop().destroy();
		// The home screen that is already open is expected to drop the address book's contacts
		// once the settings are stored, without being reopened.
		assertEquals(0, contacts.getAdapter().getCount());
	}

	@Test
	public void conditionsShowTheirItemsOnlyWhileTheyHold() throws Exception
	{
		// The first pass runs with no NFC hardware and without business provisioning.
		ShadowNfcAdapter.setNfcHardwareExists(false);
		PreferencesActivity form = open("settings").get();
		assertTrue(!shows(form, "Do Not Disturb"));
		assertTrue(!shows(form, "NFC"));
		assertTrue(!shows(form, "Facebook"));
		assertTrue(shows(form, "Camera"));
		assertTrue(shows(form, "Web sign-in"));
		SoftphoneGuiContext.instance().isBusiness.set(1);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		// NFC shows only when the shadow adapter reports hardware and the package manager reports
		// the NFC feature; both are set.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		// Reprovisioning with video set to 0 hides Camera.
		Provisioned.start("<video>0</video>");
		File theme = Application.instance().getThemePath();
		theme.mkdirs();
		// A theme file in the app's theme path turns web authentication off, and it applies once
		// the theme is reloaded.
		Files.write(new File(theme, "theme.xml").toPath(), "<theme><string name=\"web_authentication_enabled\">0</string></theme>".getBytes(StandardCharsets.UTF_8));
		Theme.instance().reload();
		form = open("settings").get();
		assertTrue(shows(form, "Do Not Disturb"));
		assertTrue(shows(form, "NFC"));
		assertTrue(!shows(form, "Camera"));
		assertTrue(!shows(form, "Web sign-in"));
	}

	@Test
	public void notificationPolicyAccessIsGrantedInTheSystemSettings()
	{
		SoftphoneGuiContext.instance().isBusiness.set(1);
		ActivityController<PreferencesActivity> controller = open("settings");
		PreferencesActivity form = controller.get();
		ViewGroup row = (ViewGroup) find(form, "Do Not Disturb").getParent();
		// Clicks every Button in the Do Not Disturb row.
		for (int i = 0; i < row.getChildCount(); i++)
			if (row.getChildAt(i) instanceof Button)
				click(row.getChildAt(i));
		assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(form).getNextStartedActivity().getAction());
		shadowOf((NotificationManager) form.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
		// Pause and resume make the form check the access again after the shadow grants it, and
		// the one-second idle also runs work that was posted with a delay.
		controller.pause().resume();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(!shows(form, "Do Not Disturb"));
	}

	@Test
	public void accountFormsEditTheEnginesAccounts()
	{
		PreferencesActivity settings = open("settings").get();
		// The Account row opens the edit form for account a1. "Add account" opens the new-account
		// form without an account id.
		click((View) find(settings, "Account").getParent());
		Intent edit = shadowOf(settings).getNextStartedActivity();
		assertEquals("editaccount", edit.getStringExtra(PreferencesActivity.FORM_NAME));
		assertEquals("a1", edit.getStringExtra(PreferencesActivity.ACCOUNT));
		click((View) find(settings, "Add account").getParent());
		Intent add = shadowOf(settings).getNextStartedActivity();
		assertEquals("newaccount", add.getStringExtra(PreferencesActivity.FORM_NAME));

		ActivityController<PreferencesActivity> controller = open(add);
		// The Name row's second child is its text field.
		ViewGroup name = (ViewGroup) find(controller.get(), "Name").getParent();
		((EditText) name.getChildAt(1)).setText("Home");
		// The new account appears among the enabled accounts, and registers, only after the form
		// is destroyed.
		controller.pause().stop().destroy();
		AccountXml added = null;
		for (AccountXml account : Instance.Registration.getEnabledAccounts())
			if ("Home".equals(account.getString("title")))
				added = account;
		assertNotNull(added);
		assertEquals(RegistrationState.Registered, Instance.Registration.getRegistrationState(added.getString("id")));

		controller = open(edit);
		assertNotNull(find(controller.get(), "Office"));
		click((View) find(controller.get(), "Registration").getParent());
		((AlertDialog) dialog()).getListView().performItemClick(null, 1, 1);
		controller.pause().stop().destroy();
		assertEquals(RegistrationState.None, Instance.Registration.getRegistrationState("a1"));
	}

	@Test
	public void rewritingRulesAreKeptInTheEnginesSettings()
	{
		ActivityController<RewritingActivity> controller = Robolectric.buildActivity(RewritingActivity.class).setup();
		RewritingActivity rules = controller.get();
		click(find(rules, "Add rule"));
		Intent editor = shadowOf(rules).getNextStartedActivityForResult().intent;
		// The add button opens the rule editor with type 2 and edit_rule -1, the index that means
		// a new rule.
		assertEquals(2, editor.getIntExtra("INTENT_EXTRA_REWRITING_TYPE", -1));
		assertEquals(-1, editor.getIntExtra("edit_rule", 0));
		String set = "<rewriting><rule><condition type=\"1\">00</condition><action type=\"1\">+</action></rule></rewriting>";
		// The editor returns the whole rule set, here one rule that has one condition and one
		// action, which the list then shows as "Rule 1: 1 conditions, 1 actions".
		shadowOf(rules).receiveResult(editor, android.app.Activity.RESULT_OK, new Intent().putExtra("INTENT_EXTRA_REWRITING_DATA", set));
		click(find(rules, "Rule 1: 1 conditions, 1 actions"));
		// The row that reads "Rule 1" opens the editor with the zero-based index 0.
		assertEquals(0, shadowOf(rules).getNextStartedActivityForResult().intent.getIntExtra("edit_rule", -1));
		shadowOf(rules).clickMenuItem(R.id.save);
		// Save stores the rules in the engine's preferences as the rule set's string form, and a
		// new RewritingActivity lists them again.
		assertEquals(new NRewriting(set).getRules().toString(), Instance.preferences.numberRewriting.get());
		assertNotNull(find(Robolectric.buildActivity(RewritingActivity.class).setup().get(), "Rule 1: 1 conditions, 1 actions"));

		// the engine rewrites a dialled number that the rule's condition holds for, and no other
		for (String[] dialled : new String[][] {{"0049 30 1234567", "+49 30 1234567"}, {"200", "200"}})
		{
			// With the rule from the set above, "0049 30 1234567" starts with "00", which is
			// replaced by "+" to give "+49 30 1234567". "200" fails the condition and is dialled
			// as it is.
			Utils.performCallAction(dialled[0], DialActionSet.dialActionSetForSingleTap(), "keypad", null);
			assertEquals(dialled[1], Instance.Calls.Conferences.getCalls(Instance.Calls.Conferences.getActive())[0].getRemoteUser().getTransportUri());
		}
	}

	@Test
	public void interceptionTurnedOnTakesTheNextSystemDialledCall()
	{
		ActivityController<PreferencesActivity> controller = open("settings");
		click((View) find(controller.get(), "Calls dialled in the phone app").getParent());
		((AlertDialog) dialog()).getListView().performItemClick(null, 0, 0);
		controller.pause().stop().destroy();
		// A system outgoing-call broadcast sent after that must be taken over as exactly one live
		// call in the engine.
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "+420200"), null);
		ShadowLooper.idleMainLooper();
		assertEquals(1, Instance.Calls.getNonTerminalCount());
	}

	@Test
	public void startWithThePhoneRowTurnsTheStartAtBootOn()
	{
		ActivityController<PreferencesActivity> controller = open("settings");
		click((View) find(controller.get(), "Start with the phone").getParent());
		((AlertDialog) dialog()).getListView().performItemClick(null, 0, 0);
		controller.pause().stop().destroy();
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences(BootReceiver.BOOT_RECEIVER_PREFERENCES, Context.MODE_PRIVATE)
				.getBoolean(BootReceiver.REBOOT_START, false));
	}
}
