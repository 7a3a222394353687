/*
 * Robolectric tests of the call history tab, its filters and search, multi-select delete, the
 * history detail screen and call recording. setUp provisions an account, makes one unanswered
 * incoming call from Ann and two hung-up outgoing calls to the same address, and sets the missed
 * count to 1. It then opens HomeActivity on the history tab and keeps its ExpandableListView.
 * groups and groupText read that list through its adapter, so assertions do not depend on what is
 * on screen.
 */
package cz.dorvezo.softphone.history;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.concurrent.TimeUnit;

import cz.dorvezo.app.Application;
import cz.dorvezo.app.Provisioned;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.DetailActivity;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.Tab;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.util.RecordingPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest
{
	private HomeActivity mHome;
	private ExpandableListView mList;

	@Before
	public void setUp() throws Exception
	{
		Provisioned.start("");
		Instance.Remote.hangUp(Instance.Remote.call("a1", "sip:100@example.test", "Ann", false));
		Instance.Calls.hangUp(Instance.Calls.dial("sip:200@example.test", "a1", false));
		Instance.Calls.hangUp(Instance.Calls.dial("sip:200@example.test", "a1", false));
		// A nonzero missed count lets the first test check that showing the history tab resets it.
		SoftphoneGuiContext.instance().missedCount.set(1);

		mHome = org.robolectric.Robolectric.buildActivity(HomeActivity.class,
				new Intent(HomeActivity.ACTION_SHOW_TAB).putExtra(HomeActivity.EXTRA_TAB_ID, "history")).setup().get();
		ShadowLooper.idleMainLooper();
		mList = mHome.getFragment(Tab.HISTORY).getView().findViewById(R.id.list);
	}

	private int groups()
	{
		return mList.getExpandableListAdapter().getGroupCount();
	}

	/**
	 * Builds a fresh group view from the adapter and reads the text of one child view, so it works
	 * even for groups not laid out.
	 */
	private String groupText(int group, int id)
	{
		return ((TextView) mList.getExpandableListAdapter().getGroupView(group, false, null, mList).findViewById(id)).getText().toString();
	}

	@Test
	public void listsCallsGroupedByPersonAndDirection()
	{
		// Opening the history tab has reset the missed count from 1 to 0.
		assertEquals(0, (int) SoftphoneGuiContext.instance().missedCount.get());
		assertEquals(2, groups());
		assertEquals("sip:200@example.test", groupText(0, R.id.name));
		// The two outgoing calls to the same address merge into one group with a count, listed
		// before Ann's earlier missed call.
		assertEquals("Outgoing (2)", groupText(0, R.id.info));
		assertEquals("Ann", groupText(1, R.id.name));
		assertEquals("Missed", groupText(1, R.id.info));

		mList.performItemClick(null, 0, 0);
		assertTrue(mList.isGroupExpanded(0));

		Instance.Remote.hangUp(Instance.Remote.call("a1", "sip:300@example.test", null, false));
		ShadowLooper.idleMainLooper();
		// A new missed call from another address reaches the open list after idling and adds a
		// third group.
		assertEquals(3, groups());
	}

	@Test
	public void groupTappedOnAHistoryTabShownFirstExpands()
	{
		// A separate activity is made visible so its views are laid out and the touch coordinates
		// hit the first group's row. Down and up 50 ms apart at the row's vertical middle make a
		// tap, and the one-second idle lets the click run.
		HomeActivity home = org.robolectric.Robolectric.buildActivity(HomeActivity.class,
				new Intent(HomeActivity.ACTION_SHOW_TAB).putExtra(HomeActivity.EXTRA_TAB_ID, "history")).setup().visible().get();
		ShadowLooper.idleMainLooper();
		ExpandableListView list = home.getFragment(Tab.HISTORY).getView().findViewById(R.id.list);
		float y = list.getChildAt(0).getTop() + list.getChildAt(0).getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 20, y, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(list.isGroupExpanded(0));
	}

	@Test
	public void filtersAndSearches()
	{
		mHome.getHomeActionBarAdapter().getHistoryFilterTextView().performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem missed = popup.getMenu().findItem(R.id.missed_calls);
		// The popup's listener is called directly with the item, as a menu tap would do, leaving
		// only Ann's missed call.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(missed);
		assertEquals(1, groups());
		assertEquals("Missed calls", mHome.getHomeActionBarAdapter().getHistoryFilterTextView().getText().toString());

		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.all_calls));
		mHome.getHomeActionBarAdapter().showSearchView(true);
		mHome.getHomeActionBarAdapter().getSearchView().setText("200");
		// The search only takes effect after the clock moves on, and 300 ms lets it run, leaving
		// the one group whose address has 200.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertEquals(1, groups());
		assertEquals("sip:200@example.test", groupText(0, R.id.name));
	}

	@Test
	public void callRecordedUntilStoppedIsListedUnderRecordedCallsWithItsFile() throws Exception
	{
		CallEvent recorded = Instance.Calls.dial("sip:400@example.test", "a1", false);
		Instance.Remote.answer(recorded);
		// The call is answered remotely before the call screen opens, so it is in progress and can
		// be recorded.
		CallActivity screen = org.robolectric.Robolectric.buildActivity(CallActivity.class, new Intent(mHome, CallActivity.class)
				.putExtra(CallActivity.EXTRA_EVENT_ID, recorded.getEventId())).setup().get();
		ShadowLooper.idleMainLooper();
		View record = screen.findViewById(R.id.recording_btn).findViewById(R.id._action_btn);
		// The idle colour is read before recording so later frames can be compared with it.
		int resting = ((GradientDrawable) record.getBackground()).getColor().getDefaultColor();
		// the button blinks while the call is recorded, and rests once it stops; frames come with
		// the clock, not all at once, and the first one (within a frame's delay) starts the blink
		ShadowChoreographer.setPaused(true);
		record.performClick();
		ShadowLooper.idleMainLooper(ShadowChoreographer.getFrameDelay().toMillis() + 1, TimeUnit.MILLISECONDS);
		// After the first frame starts the blink, 250 ms moves the colour away from the resting
		// one.
		ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
		assertNotEquals(resting, ((GradientDrawable) record.getBackground()).getColor().getDefaultColor());
		// Real time passes while recording, so at least 50 ms of audio is written. The size check
		// below needs 44 + 50 × 16 = 844 bytes.
		Thread.sleep(50);
		record.performClick();
		ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
		// Stopping the recording returns the button to its resting colour.
		assertEquals(resting, ((GradientDrawable) record.getBackground()).getColor().getDefaultColor());
		Instance.Calls.hangUp(recorded);
		ShadowLooper.idleMainLooper();
		mHome.getHomeActionBarAdapter().getHistoryFilterTextView().performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The recorded-calls filter leaves only the call just recorded.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.recorded_calls));
		assertEquals(1, groups());
		assertEquals("sip:400@example.test", groupText(0, R.id.name));
		File file = new File(recorded.getRecording());
		// Recordings are written to a recordings folder under the app's data path.
		assertEquals(new File(Application.Path.data(), "recordings"), file.getParentFile());
		// a WAV header, then 16 bytes a millisecond
		assertTrue(file.length() >= 44 + 50 * 16);
	}

	@Test
	public void deletesCheckedGroupsAndClearsAll()
	{
		// A third outgoing address gives three groups. Ann's missed call is the oldest, so it is
		// the last group.
		Instance.Calls.hangUp(Instance.Calls.dial("sip:300@example.test", "a1", false));
		ShadowLooper.idleMainLooper();
		// A long press on group 0 starts selection, and the click at position 1 adds the second
		// group. Deleting leaves only Ann.
		mList.getOnItemLongClickListener().onItemLongClick(mList, null, 0, 0);
		mList.performItemClick(null, 1, 0);
		ShadowLooper.idleMainLooper();
		Menu menu = ((Toolbar) mHome.findViewById(R.id.toolbar)).getMenu();
		// Delete is taken to be the last toolbar item while groups are selected.
		MenuItem delete = menu.getItem(menu.size() - 1);
		assertTrue(shadowOf(mHome).clickMenuItem(delete.getItemId()));
		ShadowLooper.idleMainLooper();
		assertEquals(1, groups());
		assertEquals("Ann", groupText(0, R.id.name));

		// Clearing asks for confirmation first. Only after the positive button does the list empty
		// and the event store have no call events left.
		assertTrue(shadowOf(mHome).clickMenuItem(HistoryFragment.MENU_CLEAR_HISTORY));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, groups());
		assertEquals(0, Instance.Events.fetch(new cz.dorvezo.libsoftphone.event.history.CallEventQuery()).events.length);
	}

	@Test
	public void detailCallsBackPlaysAndRemovesRecordingsAndDeletesRows()
	{
		CallEvent recorded = Instance.Calls.dial("sip:200@example.test", "a1", false);
		Instance.Remote.answer(recorded);
		Instance.Calls.record(recorded, true);
		Instance.Calls.hangUp(recorded);
		ShadowLooper.idleMainLooper();
		// Registers a one-second length for the recording file so the shadow media player can
		// prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recorded.getRecording()), new ShadowMediaPlayer.MediaInfo(1000, 0));

		mList.performItemClick(null, 0, 0);
		// The first click expands group 0, and position 1 is then its first call row, whose click
		// opens HistoryDetailActivity.
		mList.performItemClick(null, 1, 0);
		Intent opened = shadowOf(mHome).getNextStartedActivity();
		assertEquals(HistoryDetailActivity.class.getName(), opened.getComponent().getClassName());
		HistoryDetailActivity detail = org.robolectric.Robolectric.buildActivity(HistoryDetailActivity.class, opened).setup().visible().get();
		RecyclerView rows = detail.findViewById(R.id.info_listview);
		assertEquals(4, rows.getAdapter().getItemCount());

		// Position 1 holds the newest call, the one that was recorded.
		View newest = rows.findViewHolderForAdapterPosition(1).itemView;
		ViewGroup controls = newest.findViewById(R.id.recording_playback_controls);
		// The first control starts playback of this call's recording, and the third removes the
		// recording from the call.
		controls.getChildAt(0).performClick();
		assertTrue(RecordingPlayer.getInstance().isPlaying(recorded.getRecording()));
		controls.getChildAt(2).performClick();
		assertFalse(recorded.hasRecording());

		newest.findViewById(R.id.info_row).performClick();
		// Tapping the row calls the address back after the one-second wait, leaving one call in
		// progress.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(1, Instance.Calls.getNonTerminalCount());

		Menu menu = ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu();
		menu.performIdentifierAction(DetailActivity.MENU_DELETE, 0);
		newest.findViewById(R.id.info_row).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Delete is invoked, the row is tapped, and delete is invoked again. Together they remove
		// one row and the recorded call's event from storage.
		menu.performIdentifierAction(DetailActivity.MENU_DELETE, 0);
		assertEquals(3, rows.getAdapter().getItemCount());
		assertEquals(0, Instance.Events.load(new long[] {recorded.getEventId()}).length);
	}
}
