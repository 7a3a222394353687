package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import cz.dorvezo.softphone.app.DetailActivity;
import cz.dorvezo.softphone.app.DetailActivityAdapter;

/**
 * A contact's numbers, addresses and other details.
 */
public class ContactDetailActivity extends DetailActivity
{
	public static void start(@NonNull Context context, @NonNull Contact contact)
	{
		Intent intent = new Intent(context, ContactDetailActivity.class);
		if (contact.getContactId() != null)
			intent.putExtra(Contact.INTENT_EXTRA_CONTACT, contact.getContactId());
		else
			intent.putExtra(Contact.INTENT_EXTRA_DISPLAY_NAME, contact.getDisplayName())
					.putExtra(Contact.INTENT_EXTRA_URI, contact.getFirstPhone() != null ? contact.getFirstPhone().uri : null);
		context.startActivity(intent);
	}

	@Override
	protected DetailInfo loadDetailInfo()
	{
		Contact contact = Contact.from(getIntent());
		return contact == null ? null : new ContactDetailInfo(contact);
	}

	@Override
	protected DetailActivityAdapter createAdapter()
	{
		return new ContactDetailAdapter(this, getContact());
	}
}
