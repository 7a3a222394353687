package cz.dorvezo.softphone.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;

/**
 * Available sources for contacts list.
 */
public enum GuiContactSource
{
	/**
	 * The string value is what from() matches against and what toString() returns.
	 */
	SMART_CONTACT("smart_contacts");

	@NonNull public final String value;

	GuiContactSource(@NonNull String source)
	{
		this.value = source;
	}

	/**
	 * Returns a {@link GuiContactSource} for the given string, if given string
	 * corresponds to some {@link GuiContactSource} value, or null otherwise.
	 */
	@Nullable
	public static GuiContactSource from(@Nullable String sourceName)
	{
		// A null name is treated the same as an unknown one.
		if (sourceName == null) {
			return null;
		}
		for (GuiContactSource source : values()) {
			// Matching is exact and case-sensitive on value. A name with no match falls through to
			// null.
			if (source.value.equals(sourceName)) {
				return source;
			}
		}
		return null;
	}

	@NonNull
	@Override
	public String toString()
	{
		// Returning value means from(source.toString()) gives back the same constant.
		return value;
	}

	/** Returns a localized & customized label for this GuiContactSource. */
	@NonNull
	public String getLabel()
	{
		switch (this) {
			case SMART_CONTACT: {
				return getSmartContactsTitle();
			}
		}
		return null;
	}

	@NonNull
	private String getSmartContactsTitle()
	{
		// The resource string is the default. The default account's smartContactsTitle replaces it
		// only when an account exists and the title is neither null nor empty.
		String contactsTitle = AndroidUtil.getString(R.string.contact_source_smart);
		AccountXml account = Instance.Registration.getDefaultAccount();
		if (account != null) {
			String title = account.getString("smartContactsTitle");
			if (!TextUtils.isEmpty(title)) {
				contactsTitle = title;
			}
		}
		return contactsTitle;
	}
}
