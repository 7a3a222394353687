/*
 * Holds the fixed address, optional display name and optional contact id of an event's remote
 * side, and turns them into a StreamParty for finding or creating the matching stream.
 */
package cz.dorvezo.libsoftphone.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.libsoftphone.contacts.ContactId;

/**
 * The remote side of an event: its address, and the contact it belongs to when one is known.
 */
public class RemoteUser
{
	@NonNull private final String mTransportUri;
	@Nullable private final String mDisplayName;
	@Nullable private final ContactId mContactId;

	public RemoteUser(@NonNull String transportUri, @Nullable String displayName, @Nullable ContactId contactId)
	{
		mTransportUri = transportUri;
		mDisplayName = displayName;
		mContactId = contactId;
	}

	@NonNull
	public String getTransportUri()
	{
		return mTransportUri;
	}

	@Nullable
	public String getDisplayName()
	{
		return mDisplayName;
	}

	@Nullable
	public ContactId getContactId()
	{
		return mContactId;
	}

	@NonNull
	public StreamParty toStreamParty()
	{
		// The new party gets the same contact id, name and address; no contact lookup happens
		// here, StreamParty.match does that.
		StreamParty party = new StreamParty();
		party.contactId = mContactId;
		party.displayName = mDisplayName;
		party.setCurrentTransportUri(mTransportUri);
		return party;
	}
}
