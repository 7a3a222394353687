/*
 * Builds the home screen from a saved tab order. loadTabOrder merges the saved ids with the tabs
 * to show into mTabs, the list that the buttons, the pager adapter, back handling and selection
 * all index into. Every selection, by swipe, button or intent, goes through onPageSelected, which
 * marks one tab fragment selected and hands it the toolbar. Dragging a button reorders mTabs to
 * match the bar, saves the order and keeps the same tab showing. Intents at creation and later
 * intents both go through showRequestedTab.
 */
package cz.dorvezo.softphone.app;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cz.dorvezo.app.Application;
import cz.dorvezo.forms.activity.PreferencesActivity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.softphone.util.HomeActivityStackUtil;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.DragLinearLayout;
import cz.dorvezo.softphone.widget.HomeActionBarAdapter;
import cz.dorvezo.softphone.widget.ViewPager;
import cz.dorvezo.softphone.wizard.WelcomeWizardActivity;

/**
 * The provisioned app's main screen: the tabs in a pager below a row of tab buttons, which can be
 * dragged into another order, and the toolbar that the selected tab sets up. Opening it starts the
 * app.
 */
public class HomeActivity extends SoftphoneActivity implements HomeActionBarAdapter.HomeActionBarActivity,
		android.support.v4.view.ViewPager.OnPageChangeListener, DragLinearLayout.OnTabOrderChanged
{
	/**
	 * Callers ask for a tab with this action and the tab's id in EXTRA_TAB_ID; the same key also
	 * tags each tab fragment's arguments.
	 */
	public static final String ACTION_SHOW_TAB = "cz.dorvezo.softphone.SHOW_TAB";
	public static final String EXTRA_TAB_ID = "cz.dorvezo.softphone.TAB_ID";
	/**
	 * The tab order is stored here as comma-separated tab ids in a private preferences file.
	 */
	private static final String PREFERENCES_NAME = "HomeActivity";
	private static final String TAB_ORDER = "tabOrder";

	private HomeActionBarAdapter mActionBarAdapter;
	private ViewPager mPager;
	private DragLinearLayout mTabBar;
	private TabAdapter mTabAdapter;
	@NonNull private final List<Tab> mTabs = new ArrayList<>();

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Application.start();
		// The first start after provisioning walks through the welcome wizard first.
		if (SoftphoneGuiContext.instance().wizardDone.get() < WelcomeWizardActivity.PERMISSION_CONST)
			startActivity(new Intent(this, WelcomeWizardActivity.class));
		setContentView(R.layout.home);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		mActionBarAdapter = new HomeActionBarAdapter(this, toolbar);
		// The index is looked up at click time, since dragging can change the tab order after this
		// listener is set.
		mActionBarAdapter.getWifiMapButton().setOnClickListener(v -> mPager.setCurrentItem(mTabs.indexOf(Tab.WIFI_MAP)));

		// The order must be loaded before the buttons and the pager are made, because both read
		// mTabs.
		loadTabOrder();
		mTabBar = findViewById(R.id.tab_bar);
		mTabBar.setTabOrderChangedListener(this);
		for (Tab tab : mTabs)
			addTabButton(tab);

		mPager = findViewById(R.id.pager);
		mTabAdapter = new TabAdapter();
		mPager.setAdapter(mTabAdapter);
		// Keeping every page alive lets getFragment and onPageSelected reach each tab's fragment
		// without it being destroyed by scrolling.
		mPager.setOffscreenPageLimit(mTabs.size());
		mPager.addOnPageChangeListener(this);
		// With no tab requested, the current page is selected by hand, because the page listener
		// is not called for the page already showing.
		if (!showRequestedTab(getIntent()))
			onPageSelected(mPager.getCurrentItem());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Stored so that a later getIntent returns this intent rather than the one that created
		// the activity.
		setIntent(intent);
		showRequestedTab(intent);
	}

	/**
	 * Shows the tab that the intent asks for: by id with SHOW_TAB, the history for missed calls;
	 * opens the conversation of a message notification.
	 *
	 * @return whether it asked for a shown tab
	 */
	private boolean showRequestedTab(@Nullable Intent intent)
	{
		// A tel: or sip: address that the app was opened with is called, as is the number of a
		// "call via app" row of the phone's contacts.
		Uri data = intent == null ? null : intent.getData();
		String number = null;
		// For tel: and sip: the scheme-specific part is the address, e.g., "tel:555" gives "555".
		if (data != null && ("tel".equals(data.getScheme()) || "sip".equals(data.getScheme())))
			number = data.getSchemeSpecificPart();
		else if (data != null && ContactsContract.AUTHORITY.equals(data.getAuthority()))
		{
			// try-with-resources closes the cursor; a missing or empty result leaves no number to
			// call.
			try (Cursor row = getContentResolver().query(data, new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null))
			{
				if (row != null && row.moveToFirst())
					number = row.getString(0);
			}
		}
		if (number != null)
		{
			Utils.performCallAction(number, DialActionSet.dialActionSetForSingleTap(), "uri", null);
			HomeActivityStackUtil.instance().onUriCallAdded();
		}
		String action = intent == null ? null : intent.getAction();
		Tab tab = null;
		if (ACTION_SHOW_TAB.equals(action))
			tab = Tab.fromId(intent.getStringExtra(EXTRA_TAB_ID));
		else if ("cz.dorvezo.softphone.MISSED_CALL".equals(action))
			tab = Tab.HISTORY;
		else if ("cz.dorvezo.softphone.MESSAGE".equals(action) && intent.hasExtra("streamKey"))
			startActivity(new Intent(this, MessageDetailActivity.class).putExtra("streamKey", intent.getStringExtra("streamKey")));
		// A null tab, or one not shown, has index -1, so the method returns false. This covers the
		// message case, which opens a conversation without choosing a tab.
		int position = mTabs.indexOf(tab);
		if (position < 0)
			return false;
		// setCurrentItem on the page already showing does not call onPageSelected, so it is called
		// directly to refresh the selection.
		if (mPager.getCurrentItem() == position)
			onPageSelected(position);
		else
			mPager.setCurrentItem(position, false);
		return true;
	}

	private void loadTabOrder()
	{
		// Saved ids are taken in order, each only while its tab is still shown, because remove
		// takes it out. Shown tabs missing from the saved order follow at the end. Saved "b,x,a"
		// with shown [a, b, c] gives [b, a, c].
		List<Tab> shown = Tab.shown();
		String order = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(TAB_ORDER, "");
		for (String id : TextUtils.split(order, ","))
		{
			Tab tab = Tab.fromId(id);
			if (shown.remove(tab))
				mTabs.add(tab);
		}
		mTabs.addAll(shown);
	}

	private void addTabButton(@NonNull Tab tab)
	{
		TextView button = (TextView) LayoutInflater.from(this).inflate(R.layout.home_tab, mTabBar, false);
		button.setText(tab.label);
		// The tag carries the tab, so clicks and reordering find it by button rather than by a
		// position that drags change.
		button.setTag(tab);
		button.setOnClickListener(v -> mPager.setCurrentItem(mTabs.indexOf((Tab) v.getTag())));
		mTabBar.addDragView(button, button);
	}

	/**
	 * A tab button was dragged to another place: the pager follows the buttons' order, which is
	 * kept for the next start.
	 */
	@Override
	public void updateTabOrder(int offset)
	{
		// The selected tab is kept by identity before the list is rebuilt, so the same page stays
		// shown after the reorder.
		Tab selected = mTabs.get(mPager.getCurrentItem());
		mTabs.clear();
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < mTabBar.getChildCount(); i++)
		{
			Tab tab = (Tab) mTabBar.getChildAt(i).getTag();
			mTabs.add(tab);
			ids.add(tab.id);
		}
		getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(TAB_ORDER, TextUtils.join(",", ids)).apply();
		// This makes the pager call getItemPosition for each fragment, which finds the new index
		// through the tab id in the fragment's arguments.
		mTabAdapter.notifyDataSetChanged();
		mPager.setCurrentItem(mTabs.indexOf(selected), false);
	}

	@NonNull
	public HomeFragment getFragment(@NonNull Tab tab)
	{
		int position = mTabs.indexOf(tab);
		mTabAdapter.startUpdate(mPager);
		// instantiateItem returns the fragment already added for that page's id or creates and
		// adds one; finishUpdate commits the pending transaction.
		HomeFragment fragment = (HomeFragment) mTabAdapter.instantiateItem(mPager, position);
		mTabAdapter.finishUpdate(mPager);
		return fragment;
	}

	@NonNull
	public Tab getSelectedTab()
	{
		return mTabs.get(mPager.getCurrentItem());
	}

	@Override
	public HomeActionBarAdapter getHomeActionBarAdapter()
	{
		return mActionBarAdapter;
	}

	@Override
	public void onPageSelected(int position)
	{
		// The other tabs are deselected before the new one is selected, and setSelected ignores
		// unchanged states, so only real switches fire onSelected or onDeselected.
		HomeFragment selected = getFragment(mTabs.get(position));
		for (Tab tab : mTabs)
		{
			HomeFragment fragment = getFragment(tab);
			if (fragment != selected)
				fragment.setSelected(false);
		}
		for (int i = 0; i < mTabBar.getChildCount(); i++)
			mTabBar.getChildAt(i).setSelected(mTabBar.getChildAt(i).getTag() == mTabs.get(position));
		mActionBarAdapter.onFragmentSelected(selected);
		selected.setSelected(true);
		invalidateOptionsMenu();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, R.id.new_message, Menu.NONE, R.string.new_message);
		menu.add(Menu.NONE, R.id.settings, Menu.NONE, R.string.settings);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.settings)
			startActivity(new Intent(this, PreferencesActivity.class).putExtra(PreferencesActivity.FORM_NAME, "settings")
					.putExtra(PreferencesActivity.LABEL, getString(R.string.settings)));
		else if (item.getItemId() == R.id.new_message)
			startActivity(new Intent(this, MessageDetailActivity.class));
		else
			return super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes an open search, then lets the selected tab handle it, and only then
		// finishes the activity.
		if (mActionBarAdapter.isSearchViewShowing())
			mActionBarAdapter.showSearchView(false);
		else if (!getFragment(getSelectedTab()).onBackPressed())
			super.onBackPressed();
	}

	private class TabAdapter extends FragmentPagerAdapter
	{
		TabAdapter()
		{
			super(getSupportFragmentManager());
		}

		@Override
		public Fragment getItem(int position)
		{
			// Runs only when no fragment exists for the page; the tab id in the arguments lets
			// getItemPosition find the fragment again after a reorder.
			Fragment fragment = mTabs.get(position).createFragment();
			Bundle arguments = new Bundle();
			arguments.putString(EXTRA_TAB_ID, mTabs.get(position).id);
			fragment.setArguments(arguments);
			return fragment;
		}

		@Override
		public long getItemId(int position)
		{
			// The enum ordinal is a fixed id per tab, so fragment tags follow the tab rather than
			// its position, and a reordered page does not reuse another tab's fragment.
			return mTabs.get(position).ordinal();
		}

		@Override
		public int getItemPosition(@NonNull Object object)
		{
			return mTabs.indexOf(Tab.fromId(((Fragment) object).getArguments().getString(EXTRA_TAB_ID)));
		}

		@Override
		public int getCount()
		{
			return mTabs.size();
		}
	}
}
