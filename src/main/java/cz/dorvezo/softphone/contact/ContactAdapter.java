/*
 * Filters the engine's contact list for a list view. reload builds Contact objects from
 * Instance.Contacts.list() and drops those outside the chosen source or in a source turned off in
 * the settings. It keeps those whose name or number holds the query, then notifies the list.
 * setQuery and setSource each reload at once, so the list stays empty until one of them, or
 * reload, is called.
 */
package cz.dorvezo.softphone.contact;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import cz.dorvezo.ali.Json;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;

/**
 * The engine's contacts of one source or of all, those whose name or number holds the query.
 */
public class ContactAdapter extends BaseAdapter
{
	public enum ClickType
	{
		TAP
	}

	public interface OnContactClicked
	{
		void onContactClicked(@NonNull Contact contact, @NonNull ClickType clickType);
	}

	@NonNull private final List<Contact> mContacts = new ArrayList<>();
	/**
	 * An empty query matches every contact, since every string contains the empty string.
	 */
	@NonNull private String mQuery = "";
	@Nullable private String mSource;

	/**
	 * Lists the contacts again from the engine.
	 */
	public void reload()
	{
		mContacts.clear();
		String query = mQuery.toLowerCase(Locale.ROOT);
		// Enabled sources come from a comma-separated setting. For example, "a,b" gives [a, b].
		List<String> enabled = Arrays.asList(TextUtils.split(GuiContext.instance().contactSources.get(), ","));
		for (Json.Dict dict : Instance.Contacts.list())
		{
			Contact contact = new Contact(dict);
			// When a source is chosen, contacts without a contact id are dropped as well.
			if (mSource != null && (contact.getContactId() == null || !mSource.equals(contact.getContactId().source)))
				continue;
			// the settings' disabled sources are left out
			if (contact.getContactId() != null && !enabled.contains(contact.getContactId().source))
				continue;
			// A contact without a contact id passes both source checks when no source is chosen.
			if (matches(contact, query))
				mContacts.add(contact);
		}
		notifyDataSetChanged();
	}

	private static boolean matches(@NonNull Contact contact, @NonNull String query)
	{
		// The query and the name are both lowercased in the ROOT locale, so matching ignores case.
		// For example, "ann" matches "Anna". Each phone's uri is checked too.
		if (contact.getDisplayName().toLowerCase(Locale.ROOT).contains(query))
			return true;
		for (Contact.Entry entry : contact.getPhones())
			if (entry.uri.toLowerCase(Locale.ROOT).contains(query))
				return true;
		return false;
	}

	public void setQuery(@NonNull String query)
	{
		mQuery = query;
		reload();
	}

	/**
	 * @param source the name of the contacts' source, null for all
	 */
	public void setSource(@Nullable String source)
	{
		mSource = source;
		reload();
	}

	@Override
	public int getCount()
	{
		return mContacts.size();
	}

	@Override
	public Contact getItem(int position)
	{
		return mContacts.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position serves as the id, so an id can name a different contact after a reload.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Recycled rows are refilled in full. A contact without a phone gets an empty number
		// rather than keeping the old row's number.
		if (convertView == null)
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_item, parent, false);
		Contact contact = getItem(position);
		((TextView) convertView.findViewById(R.id.name)).setText(contact.getDisplayName());
		Contact.Entry phone = contact.getFirstPhone();
		((TextView) convertView.findViewById(R.id.number)).setText(phone == null ? "" : phone.uri);
		return convertView;
	}
}
