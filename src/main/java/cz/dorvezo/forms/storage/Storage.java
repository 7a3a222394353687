package cz.dorvezo.forms.storage;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.account.AccountXml;

import java.util.UUID;

/**
 * Where a form's values are kept, as texts by key.
 */
public abstract class Storage
{
	private static final Log LOG = new Log(Storage.class);

	@Nullable
	public abstract String get(@NonNull String key);

	public abstract void set(@NonNull String key, @Nullable String value);

	/**
	 * Hands what was set on to its owner.
	 */
	public void commit()
	{
	}

	/**
	 * The app's settings: the keys of the GUI context.
	 */
	public static class Settings extends Storage
	{
		@Nullable
		@Override
		public String get(@NonNull String key)
		{
			Preferences.Key<?> setting = GuiContext.instance().getKey(key);
			if (setting == null)
				LOG.error("No setting %s", key);
			return setting == null ? null : String.valueOf(setting.get());
		}

		@Override
		public void set(@NonNull String key, @Nullable String value)
		{
			Preferences.Key<?> setting = GuiContext.instance().getKey(key);
			if (setting == null)
				LOG.error("No setting %s", key);
			else
				setting.setText(value);
		}
	}

	/**
	 * An account's settings: the account of the alias, or a new one when there is none. The
	 * engine takes the account when something was set.
	 */
	public static class Account extends Storage
	{
		@NonNull private final AccountXml mAccount;
		private boolean mChanged;

		public Account(@Nullable String alias)
		{
			AccountXml account = alias == null ? null : Instance.Registration.getAccount(alias);
			if (account == null)
			{
				account = new AccountXml(new Xml("account"));
				account.getXml().addChild(new Xml("id")).setValue(UUID.randomUUID().toString());
			}
			mAccount = account;
		}

		@Nullable
		@Override
		public String get(@NonNull String key)
		{
			return mAccount.getString(key);
		}

		@Override
		public void set(@NonNull String key, @Nullable String value)
		{
			Xml child = mAccount.getXml().getChild(key);
			if (child == null)
				child = mAccount.getXml().addChild(new Xml(key));
			child.setValue(value);
			mChanged = true;
		}

		@Override
		public void commit()
		{
			if (!mChanged)
				return;
			if (mAccount.isImportPending())
				set("importPending", "0");
			Instance.Registration.saveAccount(mAccount);
			mChanged = false;
		}
	}
}
