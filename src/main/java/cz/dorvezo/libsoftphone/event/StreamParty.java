package cz.dorvezo.libsoftphone.event;

import android.support.annotation.Nullable;

import cz.dorvezo.libsoftphone.contacts.ContactId;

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
	 * @return whether the party is reached at that address
	 */
	public boolean match(@Nullable String uri)
	{
		return uri != null && uri.equals(mCurrentTransportUri);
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
