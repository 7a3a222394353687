/*
 * Lists the home screen's tabs, each with an id that requests name it by and a label resource, and
 * maps between a tab, its position among the shown tabs and its id. Which tabs are shown is worked
 * out again on every call to shown() or forPosition(), so positions follow the browser URL setting
 * as it changes. createFragment() builds a new fragment each time it is called.
 */
package cz.dorvezo.softphone.app;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.broswer.BrowserFragment;
import cz.dorvezo.softphone.contact.ContactsFragment;
import cz.dorvezo.softphone.history.HistoryFragment;
import cz.dorvezo.softphone.keypad.KeypadFragment;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.wifimap.WifiMapFragment;

/**
 * The home screen's tabs, with the ids that a SHOW_TAB request names them by.
 */
public enum Tab
{
	KEYPAD("keypad", R.string.tab_keypad),
	CONTACTS("contacts", R.string.tab_contacts),
	HISTORY("history", R.string.tab_history),
	BROWSER("browser", R.string.tab_browser),
	WIFI_MAP("wifimap", R.string.wifi_map);

	@NonNull public final String id;
	@StringRes public final int label;

	Tab(@NonNull String id, @StringRes int label)
	{
		this.id = id;
		this.label = label;
	}

	/**
	 * @return whether the tab is offered: the browser only with its URL
	 */
	public boolean isShown()
	{
		// Every tab but the browser is always shown. The browser is shown only while
		// Utils.getTabUrl() gives a non-empty string, since TextUtils.isEmpty is true for both
		// null and empty.
		return this != BROWSER || !TextUtils.isEmpty(Utils.getTabUrl());
	}

	@NonNull
	HomeFragment createFragment()
	{
		// Keypad has no case of its own and falls to the default branch, so any tab without a case
		// gets a keypad fragment.
		switch (this)
		{
			case CONTACTS: return new ContactsFragment();
			case HISTORY: return new HistoryFragment();
			case BROWSER: return new BrowserFragment();
			case WIFI_MAP: return new WifiMapFragment();
			default: return new KeypadFragment();
		}
	}

	/**
	 * @return the shown tabs in their default order
	 */
	@NonNull
	public static List<Tab> shown()
	{
		List<Tab> tabs = new ArrayList<>();
		// values() keeps declaration order. With the browser hidden the list is keypad, contacts,
		// history, wifi map, so the wifi map moves from position 4 to 3.
		for (Tab tab : values())
			if (tab.isShown())
				tabs.add(tab);
		return tabs;
	}

	@Nullable
	public static Tab forPosition(int position)
	{
		List<Tab> tabs = shown();
		// A negative position, or one at or past the shown count, gives null rather than throwing.
		return position >= 0 && position < tabs.size() ? tabs.get(position) : null;
	}

	@Nullable
	public static Tab fromId(@Nullable String id)
	{
		// A null or unknown id matches no tab and gives null, because equals on a non-null id is
		// false for null.
		for (Tab tab : values())
			if (tab.id.equals(id))
				return tab;
		return null;
	}
}
