/*
 * Builds an address-book style view of a contact, either from a JSON dictionary held by
 * Instance.Contacts or as a fake contact that carries only a name and an optional number. The
 * dictionary constructor wraps most human-readable fields with direction marks for display,
 * resolves avatar files through the contact's source, and sorts the contactEntries array into
 * phone, email and URL lists. The static from and create methods pick between the two paths,
 * depending on whether a ContactId is available and whether the contacts store returns data for
 * it. Fake contacts have no ContactId, which is what isFake reports.
 */
package cz.dorvezo.softphone.contact;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.text.BidiFormatter;
import android.support.v4.text.TextDirectionHeuristicsCompat;
import android.text.TextUtils;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.util.Types;

import java.io.File;
import java.util.ArrayList;

/**
 * Contact is an object which general application gui activities can use. Unlike
 * ResolvedPeerAddress, which is used to resolve single peer address so it can be
 * subsequently dialed, Contact is used for addressbook-like presentation.
 */
public class Contact {
	
	public static final String SORT_KEY = "sortKey";
	public static final String SECTION_NAME = "sectionName";
	
	/**
	 * Bundle extra keys read by from(Bundle): a parcelable ContactId under "contact", or else a
	 * display name plus an optional uri.
	 */
	public static final String INTENT_EXTRA_URI = "uri";
	public static final String INTENT_EXTRA_CONTACT = "contact";
	public static final String INTENT_EXTRA_DISPLAY_NAME = "displayName";
	
	private static final Log LOG = new Log(Contact.class);
	
	@Nullable
	private ContactId mContactId;
	
	/**
	 * Filled by parseEntries, or with a single entry by the fake-contact constructor, and handed
	 * out directly by the getters rather than copied.
	 */
	private final ArrayList<Entry> mPhones = new ArrayList<Contact.Entry>();
	private final ArrayList<Entry> mSipAddresses = new ArrayList<Contact.Entry>();
	private final ArrayList<Entry> mEmails = new ArrayList<Contact.Entry>();
	private final ArrayList<Entry> mUrls = new ArrayList<Contact.Entry>();
	@Nullable
	private File mPhotoPath;
	@Nullable
	private File mLargePhotoPath;
	@Nullable
	private String mRingtone;
	@Nullable
	private String mCompany;
	@Nullable
	private String mJobTitle;
	@Nullable
	private String mDepartment;
	@Nullable
	private String mBirthday;
	@Nullable
	private String mAddress;
	@Nullable
	private String mNotes;
	@NonNull
	private String mNickName;
	@NonNull
	private String mDisplayName;
	/**
	 * Holds the dictionary's "sortKey" without direction marks, or "" when the key is missing or
	 * the contact is fake.
	 */
	@NonNull
	private String mFirstSortChar;

	@Nullable
	public String getRingtone() {
		return mRingtone;
	}

	@Nullable
	public ContactId getContactId() {
		return mContactId;
	}
	
	@NonNull
	public String getFirstSortChar() {
		return mFirstSortChar;
	}
	
	@NonNull
	public String getDisplayName() {
		return mDisplayName;
	}
	
	@NonNull
	public String getNickName() {
		return mNickName;
	}
	
	@Nullable
	public String getCompany() {
		return mCompany;
	}
	
	@Nullable
	public String getJobTitle() {
		return mJobTitle;
	}
	
	@Nullable
	public String getDepartment() {
		return mDepartment;
	}
	@Nullable
	public File getPhotoPath() {
		return mPhotoPath;
	}

	@Nullable
	public File getLargePhotoPath() {
		return mLargePhotoPath;
	}

	@Nullable
	public String getBirthday() {
		return mBirthday;
	}

	@Nullable
	public String getAddress() {
		return mAddress;
	}

	@Nullable
	public String getNotes() {
		return mNotes;
	}

	/**
	 * One address of a contact: uri is the display form (direction-wrapped when parsed), and cUri
	 * is the canonical form used for dialling and lookup. The shorter constructors use the same
	 * string for both.
	 */
	public static class Entry {
		
		@NonNull
		public String uri;
		@Nullable
		public String label;
		@NonNull
		public String cUri;
		
		public Entry(@NonNull Entry entry) {
			this(entry.uri, entry.cUri, entry.label);
		}
		
		public Entry(@NonNull String uri) {
			this(uri, uri, null);
		}
		
		public Entry(@NonNull String uri, @Nullable String label) {
			this(uri, uri, label);
		}
		
		public Entry(@NonNull String uri, @NonNull String cUri, @Nullable String label) {
			this.uri = uri;
			this.cUri = cUri;
			this.label = label;
		}
	}

	public Contact(@NonNull Json.Dict dict) {
		// A missing displayName falls back to "" so the non-null field always has a value.
		mDisplayName = getLocaleText(Types.asString(dict.get("displayName"), ""));
		mNickName = getLocaleText(Types.asString(dict.get("nick")));
		mCompany = getLocaleText(Types.asString(dict.get("company")));
		mJobTitle = getLocaleText(Types.asString(dict.get("jobTitle")));
		mDepartment = getLocaleText(Types.asString(dict.get("department")));
		mFirstSortChar = Types.asString(dict.get("sortKey"), "");
		mBirthday = getLocaleText(Types.asString(dict.get("birthday")));
		mAddress = getLocaleText(getAddress(dict));
		mNotes = getLocaleText(Types.asString(dict.get("notes")));
		mRingtone = Types.asString(dict.get("X-Android-Ringtone"));

		// Without a ContactId there is no source to resolve avatars against, so both photo paths
		// stay null.
		mContactId = ContactId.from(dict);
		if (mContactId == null) {
			LOG.fail("Trying to create a Contact with invalid contact id?");
		} else {
			String photoName = Types.asString(dict.get("avatar"));
			if (!TextUtils.isEmpty(photoName)) {
				mPhotoPath = Instance.Contacts.getAvatarPath(mContactId.source, photoName);
			}

			String largePhotoName = Types.asString(dict.get("largeAvatar"));
			if (!TextUtils.isEmpty(largePhotoName)) {
				mLargePhotoPath = Instance.Contacts.getAvatarPath(mContactId.source, largePhotoName);
			} else {
				// The large photo falls back to the small one, so getLargePhotoPath is null only
				// when neither avatar name is given.
				mLargePhotoPath = mPhotoPath;
			}

		}

		// Entries are parsed even when the ContactId is missing.
		parseEntries(dict);
	}

	/**
	 * Fake contact with no ContactId. Its single phone entry uses the uri, or the name when the
	 * uri is null; for example, name "Alice" and uri null give cUri "Alice", with the display uri
	 * being the direction-wrapped "Alice".
	 */
	private Contact(@NonNull String name, @Nullable String uri) {
		mDisplayName = name;
		mFirstSortChar = "";
		String displayNumber = getLocaleText(uri != null ? uri : mDisplayName);
		mPhones.add(new Entry(displayNumber, uri != null ? uri : mDisplayName, null));
	}

	private Contact(@NonNull String name) {
		this(name, null);
	}

	/**
	 * Joins the present parts of street, city, state and country with newlines and leaves no
	 * trailing newline, counting size down to know when the last part is reached. For example,
	 * only street and country give size 2 and "street\ncountry". Returns null when all four are
	 * absent.
	 */
	@Nullable
	private String getAddress(@NonNull Json.Dict dict) {
		String[] entries = new String[4];
		entries[0] = Types.asString(dict.get("street"));
		entries[1] = Types.asString(dict.get("city"));
		entries[2] = Types.asString(dict.get("state"));
		entries[3] = Types.asString(dict.get("country"));
		int size = 0;
		for (String entry : entries) {
			size += entry == null ? 0 : 1;
		}
		if (size == 0) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		for (String entry : entries) {
			if (entry != null) {
				builder.append(entry);
				size--;
				if (size > 0) {
					builder.append("\n");
				}
			}
		}
		return builder.toString();
	}

	private String getLocaleText(String text) {
		// ANYRTL_LTR treats the text as right-to-left if it contains any strong RTL character and
		// as left-to-right otherwise. unicodeWrap adds marks so the text keeps its direction
		// inside UI text of the default display locale.
		return BidiFormatter.getInstance(LocaleUtil.getDefaultDisplayLocale()).unicodeWrap(text, TextDirectionHeuristicsCompat.ANYRTL_LTR);
	}

	/**
	 * A missing array returns without entries. Items that are not dictionaries, or that lack uri
	 * or type, are skipped. Type matching ignores case: "tel" and "sip" both go to mPhones, and
	 * any other type is dropped.
	 */
	private void parseEntries(@NonNull Json.Dict contact) {
		Json.Array entries = Types.asArray(contact.get("contactEntries"));
		if (entries == null) {
			return;
		}
		for (Json j : entries) {
			Json.Dict entry = j.asDict();
			if (entry == null) {
				continue;
			}

			String uri = getLocaleText(Types.asString(entry.get("uri")));
			String type = Types.asString(entry.get("type"));
			if (uri == null || type == null) {
				continue;
			}
			// Without a curi value, the uri is used. The canonical form is dialled and looked up,
			// so it gets no direction marks.
			String cUri = Types.asString(entry.get("curi"), Types.asString(entry.get("uri")));

			String label = getLocaleText(Types.asString(entry.get("label")));
			Entry entryObject = new Entry(uri, cUri, label);

			if (type.equalsIgnoreCase("tel") || type.equalsIgnoreCase("sip")) {
				mPhones.add(entryObject);
			} else if (type.equalsIgnoreCase("email")) {
				mEmails.add(entryObject);
			} else if (type.equalsIgnoreCase("url")) {
				mUrls.add(entryObject);
			}
		}
	}

	@Nullable
	public static Contact from(@NonNull Intent intent) {
		return Contact.from(intent.getExtras());
	}

	@Nullable
	public static Contact from(@Nullable Bundle arguments) {
		if (arguments == null) {
			LOG.error("Bundle is null");
			return null;
		}

		// A ContactId takes priority; the display name and uri extras are read only when it is
		// absent.
		ContactId cid = arguments.getParcelable(INTENT_EXTRA_CONTACT);
		if (cid == null) {
			String displayName = arguments.getString(INTENT_EXTRA_DISPLAY_NAME);
			if (displayName == null) {
				LOG.error("Missing display name");
				return null;
			}
			return new Contact(displayName, arguments.getString(INTENT_EXTRA_URI));
		}

		// Null when the contacts store has no data for the id, so no fake contact is made on this
		// path.
		Json.Dict values = Instance.Contacts.get(cid);
		if (values == null) {
			LOG.error("Contact [%s] not found", cid);
			return null;
		}
		return new Contact(values);
	}

	public ArrayList<Entry> getPhones() {
		return mPhones;
	}

	public ArrayList<Entry> getSipAddresses() {
		return mSipAddresses;
	}

	public ArrayList<Entry> getEmails() {
		return mEmails;
	}

	public ArrayList<Entry> getUrls() {
		return mUrls;
	}

	/**
	 * With no id, the result is a fake contact from name and uri. With an id the store does not
	 * know, it is a fake contact from the name alone, so the uri is dropped. Otherwise it is built
	 * from the stored dictionary.
	 */
	public static Contact create(@Nullable ContactId contactId, @NonNull String name, @Nullable String uri) {
		if (contactId == null) {
			return uri == null ? new Contact(name) : new Contact(name, uri);
		}
		Json.Dict dict = Instance.Contacts.get(contactId);
		if (dict == null) {
			return new Contact(name);
		}
		return new Contact(dict);
	}

	public boolean isFake() {
		return mContactId == null;
	}

	@Nullable
	public Entry getFirstPhone() {
		return mPhones.isEmpty() ? null : mPhones.get(0);
	}

	@Override
	public int hashCode() {
		// Hashes the first phone's display uri, or the display name when there are no phones.
		Entry firstPhone = getFirstPhone();
		return (firstPhone == null ? getDisplayName() : firstPhone.uri).hashCode();
	}

}
