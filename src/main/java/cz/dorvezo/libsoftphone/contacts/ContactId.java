/*
 * A contact's identity as a value of source and id. It is equal to and hashed with another only on
 * both fields, prints as "source:id", and is passed between components as a Parcelable written and
 * read in the same field order.
 */
package cz.dorvezo.libsoftphone.contacts;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.util.Types;

/**
 * Identifies a contact: the source it comes from and its id there.
 */
public class ContactId implements Parcelable
{
	@NonNull public final String source;
	@NonNull public final String id;

	public ContactId(@NonNull String source, @NonNull String id)
	{
		this.source = source;
		this.id = id;
	}

	/**
	 * @return the id held in a contact's "source" and "id" values, or null when one is missing
	 */
	@Nullable
	public static ContactId from(@NonNull Json.Dict contact)
	{
		String source = Types.getString(contact.get("source"));
		String id = Types.getString(contact.get("id"));
		// Both values must be present. A contact with only one of them gives null rather than a
		// half-filled id.
		return source == null || id == null ? null : new ContactId(source, id);
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof ContactId && ((ContactId) other).source.equals(source) && ((ContactId) other).id.equals(id);
	}

	@Override
	public int hashCode()
	{
		// Combines both fields, so equal ids, as defined by equals, always hash alike.
		return source.hashCode() * 31 + id.hashCode();
	}

	@Override
	public String toString()
	{
		return source + ":" + id;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Written source first, then id. createFromParcel reads them back in this same order.
		dest.writeString(source);
		dest.writeString(id);
	}

	public static final Creator<ContactId> CREATOR = new Creator<ContactId>()
	{
		@Override
		public ContactId createFromParcel(Parcel in)
		{
			// Java evaluates the arguments left to right, so the first string read becomes source
			// and the second becomes id.
			return new ContactId(in.readString(), in.readString());
		}

		@Override
		public ContactId[] newArray(int size)
		{
			return new ContactId[size];
		}
	};
}
