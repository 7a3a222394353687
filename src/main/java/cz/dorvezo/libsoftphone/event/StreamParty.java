package cz.dorvezo.libsoftphone.event;

import android.support.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.util.Types;

/**
 * A party of an event stream: the remote side of a conversation.
 */
public class StreamParty
{
	@Nullable public ContactId contactId;
	@Nullable public String displayName;
	@Nullable private String mCurrentTransportUri;

	public StreamParty()
	{
	}

	@Nullable
	public String getCurrentTransportUri()
	{
		return mCurrentTransportUri;
	}

	public void setCurrentTransportUri(@Nullable String uri)
	{
		mCurrentTransportUri = uri;
	}

	/**
	 * Finds the contact the party's address belongs to, and takes its id and name.
	 *
	 * @param accountId the account the address is used with, null for any
	 */
	public void match(@Nullable String accountId)
	{
		if (mCurrentTransportUri == null)
			return;
		ContactId found = Instance.Contacts.resolve(mCurrentTransportUri);
		if (found == null)
			return;
		contactId = found;
		Json.Dict contact = Instance.Contacts.get(found);
		displayName = contact == null ? null : Types.asString(contact.get("displayName"));
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof StreamParty))
			return false;
		StreamParty party = (StreamParty) other;
		return contactId != null ? contactId.equals(party.contactId)
				: party.contactId == null && mCurrentTransportUri != null && mCurrentTransportUri.equals(party.mCurrentTransportUri);
	}

	@Override
	public int hashCode()
	{
		return contactId != null ? contactId.hashCode() : mCurrentTransportUri != null ? mCurrentTransportUri.hashCode() : 0;
	}
}
