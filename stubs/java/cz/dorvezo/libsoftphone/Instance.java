package cz.dorvezo.libsoftphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.support.Listeners;

/**
 * STAND-IN for the native SIP/media engine, which can't run here: its Java face, called members
 * only. It keeps accounts, settings, calls and events for real (in memory, and what must survive
 * a restart in files under the app's data folder), answers queries from what it holds, and
 * reports every change to the observer set with {@link #setObserver}. There is no network: the
 * stand-in's own network accepts every registration, and a remote party's part (an incoming call,
 * a remote answer, a message, a push) comes only from a run's or a test's own call.
 */
public final class Instance
{
	private static final Log LOG = new Log(Instance.class);
	private static final String ACCOUNTS = "accounts.xml";

	/**
	 * The loaded engine library: set once by {@link #loadLibrary}.
	 */
	@Nullable public static volatile Object library;

	/**
	 * The engine's settings: set while the engine has a context, null before and after.
	 */
	@Nullable public static volatile EnginePreferences preferences;

	@NonNull private static Listeners sObserver = new Listeners();
	@Nullable private static Runnable sTermination;

	private Instance()
	{
	}

	/**
	 * The engine's own settings.
	 */
	public static class EnginePreferences extends Preferences
	{
		public final Key<Integer> maxNumberOfConcurrentCalls = new Key<>("maxNumberOfConcurrentCalls", 2);

		EnginePreferences()
		{
			super("engine");
		}
	}

	public static void loadLibrary(@NonNull Application application)
	{
		library = application;
		LOG.info("Engine stand-in loaded");
	}

	public static void setObserver(@NonNull Listeners observer)
	{
		sObserver = observer;
	}

	@NonNull
	static Listeners observer()
	{
		return sObserver;
	}

	/**
	 * Creates the engine's context: its settings, and the accounts saved before together with
	 * the {@code <account>} elements of the provisioning XML (which replace saved ones of the
	 * same id).
	 */
	@MainThread
	public static void create(@Nullable Xml provisioning)
	{
		preferences = new EnginePreferences();
		Registration.load(provisioning);
		State.sTerminating = false;
	}

	/**
	 * Ends the calls and unregisters the accounts, then runs done on the main thread, unless
	 * {@link #cancelTermination()} comes first.
	 */
	@MainThread
	public static void terminate(@NonNull Runnable done)
	{
		State.sTerminating = true;
		Registration.unregisterAll();
		sTermination = done;
		AndroidUtil.handler.post(done);
	}

	@MainThread
	public static void cancelTermination()
	{
		if (sTermination != null)
			AndroidUtil.handler.removeCallbacks(sTermination);
		sTermination = null;
		State.sTerminating = false;
	}

	/**
	 * Drops the engine's context after termination.
	 */
	@MainThread
	public static void shutdown()
	{
		sTermination = null;
		preferences = null;
		Registration.sAccounts.clear();
		State.sTerminating = false;
	}

	/**
	 * How much of the app is in front of the user, lowest first.
	 */
	public enum State
	{
		None,
		Background,
		Inactive,
		Active;

		private static volatile State sState = None;
		private static volatile boolean sTerminating;

		/**
		 * @return whether this state is the given one or higher
		 */
		public boolean is(@NonNull State state)
		{
			return ordinal() >= state.ordinal();
		}

		@NonNull
		public static State get()
		{
			return sState;
		}

		public static void update(@NonNull State state)
		{
			if (sState != state)
				LOG.info("App state %s -> %s", sState, state);
			sState = state;
		}

		public static boolean isTerminating()
		{
			return sTerminating;
		}
	}

	/**
	 * Accounts and their registration with the SIP servers.
	 */
	public static final class Registration
	{
		static final Map<String, AccountXml> sAccounts = new LinkedHashMap<>();
		static final Map<String, RegistrationState> sStates = new LinkedHashMap<>();

		private Registration()
		{
		}

		static void load(@Nullable Xml provisioning)
		{
			sAccounts.clear();
			Xml saved = Xml.load(new File(Application.Path.data(), ACCOUNTS));
			if (saved != null)
				add(saved);
			if (provisioning != null)
				add(provisioning);
			save();
		}

		private static void add(@NonNull Xml xml)
		{
			for (Xml child : xml.getChildren())
			{
				if ("account".equals(child.getName()))
				{
					AccountXml account = new AccountXml(child);
					String id = account.getString("id");
					if (id != null)
						sAccounts.put(id, account);
				}
				else if ("accounts".equals(child.getName()))
					add(child);
			}
		}

		static void save()
		{
			Xml accounts = new Xml("accounts");
			for (AccountXml account : sAccounts.values())
				accounts.addChild(account.getXml());
			File file = new File(Application.Path.data(), ACCOUNTS);
			try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))
			{
				out.write(accounts.toString());
			}
			catch (Exception e)
			{
				LOG.error("Failed to save accounts to %s: %s", file, e);
			}
		}

		@Nullable
		public static AccountXml getAccount(@NonNull String accountId)
		{
			return sAccounts.get(accountId);
		}

		/**
		 * Registers the enabled accounts (those whose "enabled" isn't "0") and unregisters the
		 * others, reporting each change.
		 */
		public static void updateAll()
		{
			if (preferences == null)
				return;
			for (Map.Entry<String, AccountXml> entry : sAccounts.entrySet())
				setState(entry.getKey(), "0".equals(entry.getValue().getString("enabled")) || State.isTerminating()
						? RegistrationState.None : RegistrationState.Registered);
		}

		static void unregisterAll()
		{
			for (String id : sAccounts.keySet())
				setState(id, RegistrationState.None);
		}

		private static void setState(@NonNull String id, @NonNull RegistrationState state)
		{
			RegistrationState old = sStates.put(id, state);
			if (old != state && !(old == null && state == RegistrationState.None))
				sObserver.onRegistrationStateChanged(id, state);
		}
	}

	/**
	 * The engine's own values, by hive and key; they survive a restart.
	 */
	public static final class Settings
	{
		private Settings()
		{
		}

		@NonNull
		private static SharedPreferences store()
		{
			return AndroidUtil.getApplicationContext().getSharedPreferences("engine_private", Context.MODE_PRIVATE);
		}

		@Nullable
		public static String getPrivateValue(@NonNull String hive, @NonNull String key)
		{
			return store().getString(hive + "/" + key, null);
		}

		public static void setPrivateValue(@NonNull String hive, @NonNull String key, @Nullable String value)
		{
			store().edit().putString(hive + "/" + key, value).apply();
		}

		public static void setAddonEnabled(@NonNull String addonId, boolean enabled)
		{
			store().edit().putBoolean("addon/" + addonId, enabled).apply();
		}
	}

	/**
	 * Notifications that reach the engine.
	 */
	public static final class Notifications
	{
		private Notifications()
		{
		}

		public static final class Push
		{
			private Push()
			{
			}

			/**
			 * A push wakes the engine to receive what it announces: the accounts register.
			 */
			public static void handle(@NonNull Xml push)
			{
				LOG.info("Push %s", push);
				Registration.updateAll();
			}
		}
	}

	/**
	 * Calls and messages, kept in streams of events.
	 */
	public static final class Events
	{
		static final List<EventStream> sStreams = new ArrayList<>();

		private Events()
		{
		}

		@Nullable
		public static EventStream getSingleStream(@NonNull StreamParty party, boolean create)
		{
			for (EventStream stream : sStreams)
				if (stream.getStreamPartyCount() == 1 && stream.getStreamParty(0).equals(party))
					return stream;
			if (!create)
				return null;
			List<StreamParty> parties = new ArrayList<>();
			parties.add(party);
			EventStream stream = new EventStream("s" + (sStreams.size() + 1), parties);
			sStreams.add(stream);
			return stream;
		}
	}
}
