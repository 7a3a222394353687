/*
 * Lists a contact's phone entries in the platform's two-line row, with the address on top and its
 * label below.
 */
package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * A contact's numbers with their labels, to pick one from.
 */
public class PhoneNumberAdapter extends ArrayAdapter<Contact.Entry>
{
	public PhoneNumberAdapter(@NonNull Context context, @NonNull Contact contact)
	{
		super(context, android.R.layout.simple_list_item_2, android.R.id.text1, contact.getPhones());
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent)
	{
		// The base class fills text1 from the entry's toString. It is overwritten with the uri, so
		// the row doesn't depend on that.
		View view = super.getView(position, convertView, parent);
		Contact.Entry entry = getItem(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(entry.uri);
		((TextView) view.findViewById(android.R.id.text2)).setText(entry.label);
		return view;
	}
}
