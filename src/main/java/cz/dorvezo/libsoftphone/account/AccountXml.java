package cz.dorvezo.libsoftphone.account;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Xml;

/**
 * An account's settings: an {@code <account>} element with one child element per setting, e.g.
 * {@code <account><id>a1</id><title>Office</title><username>100</username></account>}.
 */
public class AccountXml
{
	@NonNull private final Xml mXml;

	public AccountXml(@NonNull Xml xml)
	{
		mXml = xml;
	}

	@NonNull
	public Xml getXml()
	{
		return mXml;
	}

	@Nullable
	public String getString(@NonNull String key)
	{
		return mXml.getChildValue(key);
	}

	/**
	 * @return whether the account came from provisioning and still waits to be imported
	 */
	public boolean isImportPending()
	{
		return "1".equals(getString("importPending"));
	}
}
