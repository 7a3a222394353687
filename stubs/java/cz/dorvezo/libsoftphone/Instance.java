package cz.dorvezo.libsoftphone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.provider.ContactsContract;
import android.media.Ringtone;
import android.os.Build;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Handle;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.content.CallHandlerAppInterface;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.nrewrite.NRewriting;
import cz.dorvezo.data.nrewrite.Rule;
import cz.dorvezo.data.nrewrite.RuleAction;
import cz.dorvezo.data.nrewrite.RuleCondition;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.callback.ContentProgressCallback;
import cz.dorvezo.libsoftphone.callback.ContentStatusCallback;
import cz.dorvezo.libsoftphone.callback.ContentUploadProgressCallback;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.data.CodecInfo;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.event.AttachmentProgressInfo;
import cz.dorvezo.libsoftphone.event.AttachmentStatusInfo;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamFetchResult;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.internal.video.VideoRendererThread;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.ringtone.RingtonePlayer;
import cz.dorvezo.util.Types;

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
		/** the number-rewriting rules, as NRewriting's XML */
		public final Key<String> numberRewriting = new Key<>("numberRewriting", "");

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

	@Nullable static CallHandlerAppInterface sCallHandler;

	/**
	 * @param handler what the engine asks of the app about calls and messages
	 */
	public static void setCallHandler(@Nullable CallHandlerAppInterface handler)
	{
		sCallHandler = handler;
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
		if (preferences == null)
			preferences = new EnginePreferences();
		Network.follow();
		Registration.load(provisioning);
		State.sTerminating = false;
	}

	/**
	 * Forgets the accounts, settings, calls and events, for a reset of the app.
	 */
	@MainThread
	public static void reset()
	{
		shutdown();
		new File(Application.Path.data(), ACCOUNTS).delete();
		for (String name : new String[] {"engine", "engine_private"})
			AndroidUtil.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().apply();
		Calls.sCalls.clear();
		Calls.sTransferTargets.clear();
		Video.updateRenderer();
		Events.sEvents.clear();
		Events.sStreams.clear();
		Registration.sStates.clear();
		SipLog.sText.setLength(0);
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
		 * Adds the account, or replaces the one of its id, keeps it and registers it again.
		 */
		public static void saveAccount(@NonNull AccountXml account)
		{
			String id = account.getString("id");
			if (id == null)
				return;
			sAccounts.put(id, account);
			save();
			updateAll();
		}

		/**
		 * Registers the enabled accounts (those whose "enabled" isn't "0") and unregisters the
		 * others, reporting each change.
		 */
		public static void updateAll()
		{
			if (preferences == null)
				return;
			for (String id : sAccounts.keySet())
				setState(id, isAccountEnabled(id) && !State.isTerminating() ? RegistrationState.Registered : RegistrationState.None);
		}

		@Nullable
		public static String getDefaultAccountId()
		{
			for (String id : sAccounts.keySet())
				if (isAccountEnabled(id))
					return id;
			return sAccounts.isEmpty() ? null : sAccounts.keySet().iterator().next();
		}

		@Nullable
		public static AccountXml getDefaultAccount()
		{
			String id = getDefaultAccountId();
			return id == null ? null : sAccounts.get(id);
		}

		public static int getAccountCount()
		{
			return sAccounts.size();
		}

		public static boolean isAccountEnabled(@NonNull String accountId)
		{
			AccountXml account = sAccounts.get(accountId);
			return account != null && !"0".equals(account.getString("enabled"));
		}

		@NonNull
		public static AccountXml[] getEnabledAccounts()
		{
			List<AccountXml> enabled = new ArrayList<>();
			for (String id : sAccounts.keySet())
				if (isAccountEnabled(id))
					enabled.add(sAccounts.get(id));
			return enabled.toArray(new AccountXml[0]);
		}

		public static int getAccountIndex(@NonNull String accountId)
		{
			return new ArrayList<>(sAccounts.keySet()).indexOf(accountId);
		}

		@NonNull
		public static int[] getEnabledAccountIndexes()
		{
			List<Integer> enabled = new ArrayList<>();
			int index = 0;
			for (String id : sAccounts.keySet())
			{
				if (isAccountEnabled(id))
					enabled.add(index);
				index++;
			}
			int[] indexes = new int[enabled.size()];
			for (int i = 0; i < indexes.length; i++)
				indexes[i] = enabled.get(i);
			return indexes;
		}

		@NonNull
		public static RegistrationState getRegistrationState(@NonNull String accountId)
		{
			RegistrationState state = sStates.get(accountId);
			return state != null ? state : RegistrationState.None;
		}

		@NonNull
		public static RegistrationState getRegistrationState(int accountIndex)
		{
			List<String> ids = new ArrayList<>(sAccounts.keySet());
			return accountIndex >= 0 && accountIndex < ids.size() ? getRegistrationState(ids.get(accountIndex)) : RegistrationState.None;
		}

		/**
		 * @return whether the account's "dnd" (do not disturb) is on
		 */
		public static boolean isDndActive(@Nullable String accountId)
		{
			AccountXml account = accountId == null ? null : sAccounts.get(accountId);
			return account != null && "1".equals(account.getString("dnd"));
		}

		/**
		 * @return whether the account may make video calls (its "video" isn't "0")
		 */
		public static boolean readyForVideo(@Nullable String accountId)
		{
			AccountXml account = accountId == null ? null : sAccounts.get(accountId);
			return account != null && !"0".equals(account.getString("video"));
		}

		/**
		 * @return the id of the account that the selector (an account id or an account's
		 *         "selector") names, or null for none
		 */
		@Nullable
		public static String getAccountIdForSelector(@NonNull String selector)
		{
			for (Map.Entry<String, AccountXml> entry : sAccounts.entrySet())
				if (entry.getKey().equals(selector) || selector.equals(entry.getValue().getString("selector")))
					return entry.getKey();
			return null;
		}

		/**
		 * Reads the accounts' settings again from the saved accounts.
		 */
		public static void loadValidatorsForAllAccounts()
		{
			load(null);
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
			{
				SipLog.add("account %s: %s", id, state);
				sObserver.onRegistrationStateChanged(id, state);
			}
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
	 * Notifications that reach the engine, and the engine's status notification.
	 */
	public static final class Notifications
	{
		public static final String CHANNEL_ID = "status";
		private static final int STATUS_ID = 1;

		private Notifications()
		{
		}

		/**
		 * Shows the notification as the engine's status.
		 */
		public static void update(@NonNull Notification notification)
		{
			NotificationManager manager = AndroidUtil.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager == null)
				return;
			if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null)
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, AndroidUtil.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			manager.notify(STATUS_ID, notification);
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
	 * Live calls, each in a conference (a group of calls talking together), one conference active.
	 */
	public static final class Calls
	{
		static final class Live
		{
			@NonNull final CallEvent event;
			@NonNull Call.State state;
			@NonNull String conference;
			boolean held;
			boolean offersVideo;
			/** when the call was answered, 0 while it wasn't */
			long established;
			/** whether video goes both ways */
			boolean video;
			/** the DTMF digits sent to the remote party */
			@NonNull final StringBuilder dtmf = new StringBuilder();
			/** when the recording last started, 0 while the call isn't recorded */
			long recordingSince;
			/** how long the call has been recorded before that, in milliseconds */
			long recorded;

			Live(@NonNull CallEvent event, @NonNull Call.State state, @NonNull String conference)
			{
				this.event = event;
				this.state = state;
				this.conference = conference;
			}
		}

		static final Map<Long, Live> sCalls = new LinkedHashMap<>();
		@Nullable static String sActive;
		private static int sNextConference = 1;

		private Calls()
		{
		}

		@Nullable
		private static Live live(@NonNull CallEvent event)
		{
			return sCalls.get(event.getEventId());
		}

		static void setState(@NonNull Live live, @NonNull Call.State state)
		{
			if (live.state == Call.State.IncomingRinging && state != Call.State.IncomingRinging)
				ring(null);
			live.state = state;
			if (state == Call.State.Established && live.event.getResult() == CallEvent.Result.Unknown)
			{
				live.event.setResult(CallEvent.Result.Answered);
				live.established = java.lang.System.currentTimeMillis();
			}
			if (state.isTerminal() && live.established > 0)
				live.event.setDuration((java.lang.System.currentTimeMillis() - live.established) / 1000);
			if (state.isTerminal())
				stopRecording(live);
			SipLog.add("%s %s: %s", live.event.getDirection() == CallEvent.DIRECTION_INCOMING ? "from" : "to",
					live.event.getRemoteUser().getTransportUri(), state);
			Video.updateRenderer();
			sObserver.onCallStateChanged(live.event, state);
		}

		/**
		 * Plays the ringtone the observer chose (a Ringtone, or a stream for RingtonePlayer);
		 * null stops ringing.
		 */
		static void ring(@Nullable Object tone)
		{
			if (sRinging instanceof Ringtone)
				((Ringtone) sRinging).stop();
			else if (sRinging instanceof InputStream)
				RingtonePlayer.stop();
			sRinging = tone;
			if (tone instanceof Ringtone)
				((Ringtone) tone).play();
			else if (tone instanceof InputStream)
				RingtonePlayer.start((InputStream) tone);
		}

		@Nullable static Object sRinging;

		/**
		 * Places a call to the address, as the number-rewriting rules rewrite it, from the account
		 * (the default one when null).
		 */
		@NonNull
		public static CallEvent dial(@NonNull String uri, @Nullable String accountId, boolean video)
		{
			CallEvent event = Events.addCall(rewrite(uri), null, accountId != null ? accountId : Registration.getDefaultAccountId(),
					CallEvent.DIRECTION_OUTGOING, video, Call.State.Trying);
			live(event).video = video;
			// The new call becomes the active one: the calls going on are held.
			Conferences.setActive(Conferences.get(event));
			return event;
		}

		/**
		 * @return the number as the rules of the engine's settings rewrite it: the first rule whose
		 *         conditions all hold applies its actions, and the rules after it apply too when it
		 *         says "try other rules"
		 */
		@NonNull
		static String rewrite(@NonNull String number)
		{
			NRewriting rules = new NRewriting(preferences != null ? preferences.numberRewriting.get() : null);
			for (int i = 0; i < rules.getRuleCount(); i++)
			{
				Rule rule = rules.getRuleAt(i);
				// the part of the number that "replace with" replaces
				String matched = "";
				boolean holds = true;
				for (RuleCondition condition : rule.getConditions())
				{
					String param = condition.getParam() != null ? condition.getParam() : "";
					switch (condition.getType())
					{
						case 1: holds &= number.startsWith(param); matched = param; break;
						case 2: holds &= !number.startsWith(param); break;
						case 3: holds &= number.equals(param); matched = number; break;
						case 4: holds &= param.matches("\\d+") && number.length() == Integer.parseInt(param); break;
						case 5: holds &= param.matches("\\d+") && number.length() < Integer.parseInt(param); break;
						case 6: holds &= param.matches("\\d+") && number.length() > Integer.parseInt(param); break;
						case 7: holds &= Network.get().name().equalsIgnoreCase(param); break;
						case 10: holds &= number.matches("\\+?[\\d ]+"); break;
						default: break;
					}
				}
				if (!holds)
					continue;
				boolean others = false;
				for (RuleAction action : rule.getActions())
				{
					String param = action.getParam() != null ? action.getParam() : "";
					switch (action.getType())
					{
						case 1: number = number.startsWith(matched) ? param + number.substring(matched.length()) : number; break;
						case 2: number = param + number; break;
						case 3: number = number + param; break;
						case 4: others = true; break;
						default: break;
					}
				}
				if (!others)
					break;
			}
			return number;
		}

		@NonNull
		public static Call.State getState(@NonNull CallEvent event)
		{
			Live live = live(event);
			return live != null ? live.state : Call.State.Terminated;
		}

		public static int getNonTerminalCount()
		{
			int count = 0;
			for (Live live : sCalls.values())
				if (!live.state.isTerminal())
					count++;
			return count;
		}

		public static void setHeld(@NonNull CallEvent event, boolean held)
		{
			Live live = live(event);
			if (live != null && live.held != held)
			{
				live.held = held;
				sObserver.onCallStateChanged(event, live.state);
			}
		}

		/**
		 * @return whether this side holds the call; no remote party holds one here
		 */
		@NonNull
		public static Call.HoldStates isHeld(@NonNull CallEvent event)
		{
			Live live = live(event);
			return new Call.HoldStates(live != null && live.held ? Call.HoldState.Held : Call.HoldState.None, Call.HoldState.None);
		}

		/**
		 * @return whether the call carries video
		 */
		public static boolean hasVideo(@NonNull CallEvent event)
		{
			Live live = live(event);
			return live != null && live.video;
		}

		public static boolean offersIncomingVideo(@NonNull CallEvent event)
		{
			Live live = live(event);
			return live != null && live.offersVideo;
		}

		public static void answerIncoming(@NonNull CallEvent event, @NonNull Call.DesiredMedia media)
		{
			Live live = live(event);
			if (live != null && live.event.getDirection() == CallEvent.DIRECTION_INCOMING && !live.state.isTerminal())
			{
				live.video = media.video && live.offersVideo;
				setState(live, Call.State.Established);
				Conferences.setActive(live.conference);
			}
		}

		/**
		 * Silences a ringing call; it goes on ringing at the caller's side.
		 */
		public static void ignoreIncoming(@NonNull CallEvent event)
		{
			Live live = live(event);
			if (live != null && live.state == Call.State.IncomingRinging)
				setState(live, Call.State.IncomingIgnored);
		}

		public static void sendDtmf(@NonNull CallEvent event, char digit)
		{
			Live live = live(event);
			if (live != null && live.state == Call.State.Established)
				live.dtmf.append(digit);
		}

		/**
		 * Hands the call over to the address: the remote party is connected there and the call
		 * ends here.
		 */
		public static void transfer(@NonNull CallEvent event, @NonNull String uri)
		{
			Live live = live(event);
			if (live != null && live.state == Call.State.Established)
			{
				sTransferTargets.put(event.getEventId(), uri);
				setState(live, Call.State.Terminated);
			}
		}

		/** the address that each transferred call was sent to, by event id */
		static final Map<Long, String> sTransferTargets = new LinkedHashMap<>();

		/**
		 * Asks the account's provider to call this phone back and connect it with the address;
		 * the provider takes the request at once, and its call comes as the network's part
		 * ({@link Remote#callback}).
		 */
		public static void requestWebCallback(@NonNull String uri, @Nullable String accountId)
		{
			String id = "callback" + sNextConference++;
			AndroidUtil.handler.post(() -> {
				if (sCallHandler != null)
					sCallHandler.alertWebCallbackComplete(id, true, null);
			});
		}

		/**
		 * Sends a call that comes in on to the address.
		 */
		public static void forward(@NonNull CallEvent event, @NonNull String uri)
		{
			Live live = live(event);
			if (live != null && live.event.getDirection() == CallEvent.DIRECTION_INCOMING && !live.state.isTerminal()
					&& live.state != Call.State.Established)
				setState(live, Call.State.IncomingForwarded);
		}

		/**
		 * Starts or stops recording the call, to a file in the folder that the app's recording
		 * setting names: "recordings" of the app's internal or external storage, or a folder of
		 * the user's.
		 */
		public static void record(@NonNull CallEvent event, boolean record)
		{
			Live live = live(event);
			if (live == null || live.state.isTerminal() || record == (live.recordingSince > 0))
				return;
			if (record)
			{
				String storage = GuiContext.instance().recordingStorage.get();
				File folder = "%recording(external)%".equals(storage) ? AndroidUtil.getApplicationContext().getExternalFilesDir("recordings")
						: storage.startsWith("%") ? new File(Application.Path.data(), "recordings") : new File(storage);
				File file = new File(folder, event.getEventId() + ".wav");
				file.getParentFile().mkdirs();
				event.setRecording(file.getPath());
				live.recordingSince = java.lang.System.currentTimeMillis();
			}
			else
				stopRecording(live);
			sObserver.onCallStateChanged(event, live.state);
		}

		/**
		 * Writes the call's recording: no call audio reaches the stand-in, so it is a WAV of
		 * silence (8 kHz, 16-bit mono) as long as the call has been recorded.
		 */
		static void stopRecording(@NonNull Live live)
		{
			if (live.recordingSince == 0)
				return;
			live.recorded += java.lang.System.currentTimeMillis() - live.recordingSince;
			live.recordingSince = 0;
			int data = (int) (live.recorded * 16);
			java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
			header.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
					.putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
			try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(live.event.getRecording(), "rw"))
			{
				file.setLength(0);
				file.write(header.array());
				// the rest reads as zeros: silence
				file.setLength(44L + data);
			}
			catch (java.io.IOException e)
			{
				LOG.warning("Failed to write the recording %s: %s", live.event.getRecording(), e);
			}
		}

		/**
		 * Ends the call from this side.
		 */
		public static void hangUp(@NonNull CallEvent event)
		{
			Live live = live(event);
			if (live == null || live.state.isTerminal())
				return;
			if (live.event.getDirection() == CallEvent.DIRECTION_INCOMING && live.state != Call.State.Established)
			{
				live.event.setResult(CallEvent.Result.Declined);
				setState(live, Call.State.IncomingRejected);
			}
			else
				setState(live, Call.State.Terminated);
		}

		/**
		 * Drops an ended call from the live calls; it stays in the history.
		 */
		public static void close(@NonNull CallEvent event)
		{
			Live live = sCalls.remove(event.getEventId());
			if (live == null)
				return;
			if (live.conference.equals(sActive) && Conferences.getSize(live.conference) == 0)
				sActive = null;
			Events.changed(event);
		}

		/**
		 * @return the call's media statistics; no media reaches the stand-in, so nothing is
		 *         measured and the round trip is unknown
		 */
		@NonNull
		public static Call.Statistics getStatistics(@NonNull CallEvent event)
		{
			return new Call.Statistics(0, 0, 0, -1);
		}

		/**
		 * @return the energy of the incoming audio, 0 to 1; no media reaches the stand-in
		 */
		public static float getIncomingAudioEnergy(@Nullable CallEvent event)
		{
			return 0f;
		}

		@NonNull
		public static Call.RecordingStatus isRecording(@NonNull CallEvent event)
		{
			Live live = live(event);
			return new Call.RecordingStatus(live != null && live.recordingSince > 0,
					live == null ? null : live.event.getRecording());
		}

		@NonNull
		public static Call.MediaStatus getMediaStatus(@NonNull CallEvent event)
		{
			boolean flowing = getState(event) == Call.State.Established && !isHeld(event).local.equals(Call.HoldState.Held);
			return new Call.MediaStatus(new Call.MediaStatus.Stream(flowing, flowing, "0", "0"));
		}

		public static final class Conferences
		{
			private Conferences()
			{
			}

			@NonNull
			public static String generate(@NonNull String prefix)
			{
				return prefix + sNextConference++;
			}

			/**
			 * @return the conferences of the live calls
			 */
			@NonNull
			public static String[] list()
			{
				List<String> conferences = new ArrayList<>();
				for (Live live : sCalls.values())
					if (!live.state.isTerminal() && !conferences.contains(live.conference))
						conferences.add(live.conference);
				return conferences.toArray(new String[0]);
			}

			@NonNull
			public static String[] list(@Nullable String accountId)
			{
				List<String> conferences = new ArrayList<>();
				for (Live live : sCalls.values())
					if (!live.state.isTerminal() && AndroidUtil.equals(accountId, live.event.getAccountId()) && !conferences.contains(live.conference))
						conferences.add(live.conference);
				return conferences.toArray(new String[0]);
			}

			public static int count()
			{
				return list().length;
			}

			@NonNull
			public static CallEvent[] getCalls(@Nullable String conference)
			{
				List<CallEvent> calls = new ArrayList<>();
				for (Live live : sCalls.values())
					if (live.conference.equals(conference))
						calls.add(live.event);
				return calls.toArray(new CallEvent[0]);
			}

			@NonNull
			public static CallEvent[] getCalls(@NonNull CallEvent event)
			{
				return getCalls(get(event));
			}

			@Nullable
			public static String get(@NonNull CallEvent event)
			{
				Live live = live(event);
				return live == null ? null : live.conference;
			}

			public static int getSize(@Nullable String conference)
			{
				return getCalls(conference).length;
			}

			public static int getSize(@NonNull CallEvent event)
			{
				return getSize(get(event));
			}

			@Nullable
			public static String getActive()
			{
				return sActive;
			}

			/**
			 * Makes the conference the one that is talked in: its calls are taken off hold and
			 * the other answered calls are held; none holds them all.
			 */
			public static void setActive(@Nullable String conference)
			{
				sActive = conference;
				for (Live live : sCalls.values())
					if (live.state == Call.State.Established)
						setHeld(live.event, !live.conference.equals(conference));
			}

			public static void move(@NonNull CallEvent event, @NonNull String conference)
			{
				Live live = live(event);
				if (live != null)
					live.conference = conference;
			}

			/**
			 * Takes the call out of its conference into one of its own.
			 */
			public static void split(@NonNull CallEvent event, boolean activate)
			{
				Live live = live(event);
				if (live == null)
					return;
				live.conference = generate("split");
				if (activate)
					sActive = live.conference;
			}

			/**
			 * Connects the two calls' remote parties with each other and leaves both calls.
			 */
			public static void attendedTransfer(@NonNull CallEvent event, @NonNull CallEvent target)
			{
				for (CallEvent call : new CallEvent[] {event, target})
				{
					Live live = live(call);
					if (live != null && !live.state.isTerminal())
						setState(live, Call.State.Terminated);
				}
			}
		}
	}

	/**
	 * Calls and messages, kept in streams of events: every call in the call history stream, the
	 * messages of each party in a stream of their own.
	 */
	public static final class Events
	{
		static final List<EventStream> sStreams = new ArrayList<>();
		static final List<Event> sEvents = new ArrayList<>();
		private static long sNextEventId = 1;

		private Events()
		{
		}

		/**
		 * @return the stream of that key, null for none; the call history stream is always there
		 */
		@Nullable
		public static EventStream getStream(@NonNull String key)
		{
			for (EventStream stream : sStreams)
				if (stream.key.equals(key))
					return stream;
			if (!key.equals(StreamQuery.legacyCallHistoryStreamKey()))
				return null;
			EventStream stream = new EventStream(key, new ArrayList<>());
			sStreams.add(stream);
			return stream;
		}

		/**
		 * Sends a text to the stream's parties from the default account; with no network it is
		 * delivered at once.
		 */
		@NonNull
		public static MessageEvent sendMessage(@NonNull EventStream stream, @NonNull String body, @NonNull File... attachments)
		{
			List<RemoteUser> users = new ArrayList<>();
			for (int i = 0; i < stream.getStreamPartyCount(); i++)
				users.add(new RemoteUser(stream.getStreamParty(i).getCurrentTransportUri(), null, null));
			MessageEvent event = new MessageEvent(sNextEventId++, stream, Registration.getDefaultAccountId(), Timestamp.now(), users,
					CallEvent.DIRECTION_OUTGOING, body);
			for (File file : attachments)
			{
				String type = URLConnection.guessContentTypeFromName(file.getName());
				event.addAttachment(new EventAttachment(event.getEventId() + "/" + file.getName(), type != null ? type : "application/octet-stream",
						file, EventAttachment.STATUS_DONE, null));
			}
			sEvents.add(0, event);
			changed(event);
			return event;
		}

		public static void saveStream(@NonNull EventStream stream)
		{
			List<String> keys = new ArrayList<>();
			keys.add(stream.key);
			sObserver.onEventsChanged(new ChangedEvents(new ArrayList<>()), new ChangedStreams(keys));
		}

		@NonNull
		static CallEvent addCall(@NonNull String uri, @Nullable String displayName, @Nullable String accountId, int direction, boolean video, @NonNull Call.State state)
		{
			return addCall(uri, displayName, accountId, direction, video, state, CallEvent.TYPE_SIP);
		}

		static CallEvent addCall(@NonNull String uri, @Nullable String displayName, @Nullable String accountId, int direction, boolean video, @NonNull Call.State state,
				int type)
		{
			List<RemoteUser> users = new ArrayList<>();
			users.add(Contacts.user(uri, displayName));
			CallEvent event = new CallEvent(sNextEventId++, getStream(StreamQuery.legacyCallHistoryStreamKey()), accountId, Timestamp.now(),
					users, direction, type);
			sEvents.add(0, event);
			Calls.Live live = new Calls.Live(event, state, Calls.Conferences.generate("conf"));
			live.offersVideo = video && direction == CallEvent.DIRECTION_INCOMING;
			Calls.sCalls.put(event.getEventId(), live);
			if (Calls.sActive == null)
				Calls.sActive = live.conference;
			if (state == Call.State.IncomingRinging)
				Calls.ring(sObserver.getRingtone(event));
			sObserver.onNewCall(event);
			sObserver.onCallStateChanged(event, state);
			changed(event);
			return event;
		}

		/**
		 * Reports the change later on the main thread, as the engine does.
		 */
		static void changed(@NonNull Event event)
		{
			List<Long> ids = new ArrayList<>();
			ids.add(event.getEventId());
			List<String> keys = new ArrayList<>();
			keys.add(event.getStreamKey());
			AndroidUtil.handler.post(() -> sObserver.onEventsChanged(new ChangedEvents(ids), new ChangedStreams(keys)));
		}

		/**
		 * @return the stream of these parties, in any order; with create, it is made when missing
		 */
		@Nullable
		public static EventStream getStream(@NonNull List<StreamParty> parties, boolean create)
		{
			for (EventStream stream : sStreams)
			{
				boolean same = stream.getStreamPartyCount() == parties.size();
				for (int i = 0; same && i < parties.size(); i++)
					same = parties.contains(stream.getStreamParty(i));
				if (same)
					return stream;
			}
			if (!create)
				return null;
			EventStream stream = new EventStream("s" + (sStreams.size() + 1), parties);
			sStreams.add(stream);
			return stream;
		}

		@NonNull
		public static StreamFetchResult fetch(@NonNull StreamQuery query)
		{
			List<EventStream> streams = new ArrayList<>();
			for (EventStream stream : sStreams)
				if (query.withoutStreamKeys == null || !Arrays.asList(query.withoutStreamKeys).contains(stream.key))
					streams.add(stream);
			return new StreamFetchResult(streams.toArray(new EventStream[0]));
		}

		@NonNull
		public static EventFetchResult fetch(@NonNull EventQuery query)
		{
			return fetch(query, new EventPaging());
		}

		@NonNull
		public static EventFetchResult fetch(@NonNull EventQuery query, @NonNull EventPaging paging)
		{
			List<Event> events = new ArrayList<>();
			int skipped = 0;
			for (Event event : sEvents)
			{
				if (!matches(query, event))
					continue;
				if (skipped++ < paging.offset)
					continue;
				if (paging.limit > 0 && events.size() >= paging.limit)
					break;
				events.add(event);
			}
			return new EventFetchResult(events.toArray(new Event[0]));
		}

		@NonNull
		public static Event[] load(@NonNull long[] eventIds)
		{
			List<Event> events = new ArrayList<>();
			for (long id : eventIds)
				for (Event event : sEvents)
					if (event.getEventId() == id)
						events.add(event);
			return events.toArray(new Event[0]);
		}

		static final List<ContentProgressCallback> sDownloadCallbacks = new ArrayList<>();
		/** The content of attachments at the remote side, by attachment id */
		static final Map<String, byte[]> sRemoteContent = new LinkedHashMap<>();

		/**
		 * @return a handle that keeps the callback told of downloads while it is referenced
		 */
		@NonNull
		public static Handle addContentDownloadProgressCallback(@NonNull ContentProgressCallback callback)
		{
			sDownloadCallbacks.add(callback);
			return new Handle(null) {};
		}

		/**
		 * @return a handle of the callback; a sent message's content is delivered at once here, so
		 *         no upload has progress to report
		 */
		@NonNull
		public static Handle addContentUploadProgressCallback(@NonNull ContentUploadProgressCallback callback)
		{
			return new Handle(null) {};
		}

		@Nullable
		private static EventAttachment attachment(@NonNull MessageEvent event, @NonNull String id)
		{
			for (int i = 0; i < event.getAttachmentCount(); i++)
				if (event.getAttachmentAt(i).getId().equals(id))
					return event.getAttachmentAt(i);
			return null;
		}

		/**
		 * @return whether the attachment's content is still to be had from the remote side
		 */
		public static boolean canDownloadContent(@NonNull MessageEvent event, @NonNull String attachmentId, boolean force)
		{
			EventAttachment attachment = attachment(event, attachmentId);
			return attachment != null && sRemoteContent.containsKey(attachmentId) && (force || attachment.getContent() == null);
		}

		/**
		 * Gets the attachment's content from the remote side into its file.
		 */
		public static void downloadContent(@NonNull MessageEvent event, @NonNull String attachmentId, @NonNull ContentStatusCallback status)
		{
			EventAttachment attachment = attachment(event, attachmentId);
			byte[] content = sRemoteContent.get(attachmentId);
			status.onContentStatus(new AttachmentStatusInfo(attachment != null && content != null));
			if (attachment == null || content == null)
				return;
			File folder = new File(Application.Path.data(), "attachments");
			folder.mkdirs();
			File file = new File(folder, attachmentId.replace('/', '-'));
			try (FileOutputStream out = new FileOutputStream(file))
			{
				out.write(content);
				attachment.setContent(file);
				attachment.setStatus(EventAttachment.STATUS_DONE);
			}
			catch (java.io.IOException e)
			{
				LOG.error("Failed to store %s: %s", file, e);
				attachment.setStatus(EventAttachment.STATUS_FAILED);
			}
			for (ContentProgressCallback callback : new ArrayList<>(sDownloadCallbacks))
				callback.onContentProgress(new AttachmentProgressInfo(content.length, content.length));
			changed(event);
		}

		/**
		 * Removes the events of those ids.
		 */
		public static void remove(@NonNull long[] eventIds)
		{
			for (Event event : load(eventIds))
			{
				sEvents.remove(event);
				changed(event);
			}
		}

		/**
		 * Removes the events that match the query.
		 */
		public static void remove(@NonNull EventQuery query)
		{
			for (Event event : new ArrayList<>(sEvents))
			{
				if (matches(query, event))
				{
					sEvents.remove(event);
					changed(event);
				}
			}
		}

		static boolean matches(@NonNull EventQuery query, @NonNull Event event)
		{
			if (query.streamKey != null && !query.streamKey.equals(event.getStreamKey()))
				return false;
			if (query.eventType != null && !query.eventType.isInstance(event))
				return false;
			if (query.newerThan != null && event.getTimestamp().compareTo(query.newerThan) < 0)
				return false;
			if (query.directionMask != 0 && (query.directionMask & event.getDirection()) == 0)
				return false;
			if (!TextUtils.isEmpty(query.remoteUserPattern))
			{
				String pattern = query.remoteUserPattern.toLowerCase(java.util.Locale.ROOT);
				boolean found = false;
				for (int i = 0; i < event.getRemoteUserCount(); i++)
				{
					RemoteUser user = event.getRemoteUser(i);
					found |= user.getTransportUri().toLowerCase(java.util.Locale.ROOT).contains(pattern)
							|| (user.getDisplayName() != null && user.getDisplayName().toLowerCase(java.util.Locale.ROOT).contains(pattern));
				}
				if (!found)
					return false;
			}
			if (query instanceof CallEventQuery)
			{
				CallEventQuery calls = (CallEventQuery) query;
				CallEvent call = (CallEvent) event;
				if (calls.resultMask != 0 && (calls.resultMask & call.getResult()) == 0)
					return false;
				if (calls.withRecording != null && calls.withRecording != (call.getRecording() != null))
					return false;
			}
			return true;
		}
	}

	/**
	 * Contacts of the engine's sources, kept as JSON dicts ("source", "id", "displayName",
	 * "contactEntries" ...).
	 */
	public static final class Contacts
	{
		static final Map<ContactId, Json.Dict> sContacts = new LinkedHashMap<>();

		private Contacts()
		{
		}

		/**
		 * Reads the source's contacts again; the address book is the device's contacts.
		 */
		public static void sync(@NonNull ContactSource source)
		{
			if (source == ContactSource.ADDRESS_BOOK && AndroidUtil.checkPermission(android.Manifest.permission.READ_CONTACTS))
			{
				for (ContactId id : new ArrayList<>(sContacts.keySet()))
					if (id.source.equals(source.name()))
						sContacts.remove(id);
				try (Cursor cursor = AndroidUtil.getApplicationContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
						null, null, null))
				{
					while (cursor != null && cursor.moveToNext())
					{
						ContactId id = new ContactId(source.name(), cursor.getString(0));
						Json.Dict contact = sContacts.get(id);
						if (contact == null)
						{
							contact = new Json.Dict().put("source", id.source).put("id", id.id).put("displayName", cursor.getString(1)).put("contactEntries", new Json.Array());
							sContacts.put(id, contact);
						}
						contact.get("contactEntries").asArray().add(new Json.Dict().put("uri", cursor.getString(2)).put("type", "tel"));
					}
				}
			}
			sObserver.onContactsChanged(source);
		}

		@Nullable
		public static Json.Dict get(@NonNull ContactId contactId)
		{
			return sContacts.get(contactId);
		}

		/**
		 * @return the contacts of every source, by display name
		 */
		@NonNull
		public static List<Json.Dict> list()
		{
			List<Json.Dict> contacts = new ArrayList<>(sContacts.values());
			contacts.sort((a, b) -> Types.asString(a.get("displayName"), "").compareToIgnoreCase(Types.asString(b.get("displayName"), "")));
			return contacts;
		}

		/**
		 * @return the contact with that address among its entries ("contactEntries", each with a
		 *         "uri"), or null
		 */
		@Nullable
		public static ContactId resolve(@NonNull String uri)
		{
			for (Map.Entry<ContactId, Json.Dict> entry : sContacts.entrySet())
				if (hasUri(entry.getValue(), uri))
					return entry.getKey();
			return null;
		}

		/**
		 * @return the party at that address, with the contact it belongs to and, when the
		 *         network gave no name, the contact's name
		 */
		@NonNull
		static RemoteUser user(@NonNull String uri, @Nullable String displayName)
		{
			ContactId id = resolve(uri);
			Json.Dict contact = id == null ? null : sContacts.get(id);
			return new RemoteUser(uri, displayName == null && contact != null ? Types.asString(contact.get("displayName")) : displayName, id);
		}

		static boolean hasUri(@NonNull Json.Dict contact, @NonNull String uri)
		{
			Json.Array entries = Types.asArray(contact.get("contactEntries"));
			if (entries != null)
				for (Json item : entries)
					if (item.asDict() != null && uri.equals(Types.asString(item.asDict().get("uri"))))
						return true;
			return false;
		}

		/**
		 * @return the file of a contact's picture of that name, in the source's folder
		 */
		@NonNull
		public static File getAvatarPath(@NonNull String source, @NonNull String name)
		{
			return new File(new File(Application.Path.data(), "avatars/" + source), name);
		}

		/**
		 * Smart contacts: the contacts that are reached through the provider's service.
		 */
		public static final class Smart
		{
			private Smart()
			{
			}

			public static boolean isEnabled()
			{
				for (ContactId id : sContacts.keySet())
					if (ContactSource.SMART.name().equals(id.source))
						return true;
				return false;
			}

			/**
			 * @return the smart contact with that address among its entries, or null
			 */
			@Nullable
			public static Json.Dict find(@NonNull String uri)
			{
				for (Map.Entry<ContactId, Json.Dict> entry : sContacts.entrySet())
					if (ContactSource.SMART.name().equals(entry.getKey().source) && hasUri(entry.getValue(), uri))
						return entry.getValue();
				return null;
			}
		}
	}

	/**
	 * The engine's network.
	 */
	public static final class Network
	{
		/** the app's context that the system's connectivity changes are followed in */
		@Nullable private static Context sFollowed;

		private Network()
		{
		}

		/**
		 * Reports each of the system's connectivity changes to the observer.
		 */
		static void follow()
		{
			Context context = AndroidUtil.getApplicationContext();
			if (context == sFollowed)
				return;
			sFollowed = context;
			context.registerReceiver(new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					sObserver.onNetworkChangeDetected(get());
				}
			}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}

		/**
		 * @return the kind of network the device is connected to
		 */
		@NonNull
		public static cz.dorvezo.libsoftphone.network.Network get()
		{
			ConnectivityManager manager = AndroidUtil.getSystemService(Context.CONNECTIVITY_SERVICE);
			android.net.NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
			if (info == null || !info.isConnected())
				return cz.dorvezo.libsoftphone.network.Network.None;
			switch (info.getType())
			{
				case ConnectivityManager.TYPE_WIFI: return cz.dorvezo.libsoftphone.network.Network.Wifi;
				case ConnectivityManager.TYPE_MOBILE: return cz.dorvezo.libsoftphone.network.Network.Mobile;
				default: return cz.dorvezo.libsoftphone.network.Network.Other;
			}
		}

		/**
		 * Server certificates accepted despite failed verification.
		 */
		public static final class Certificates
		{
			private Certificates()
			{
			}

			public static void addException(@NonNull String host, @NonNull String certificateName)
			{
				Settings.setPrivateValue("CERTIFICATE_EXCEPTIONS", host, certificateName);
			}
		}
	}

	/**
	 * The provider's cloud: a folder (system property "cloud.folder", else the "cloud" folder of
	 * the app's data) with a folder per cloud id holding provisioning.xml and theme.zip, and a
	 * certificate.txt (the certificate's name, then the validation error) when the cloud's
	 * certificate fails verification.
	 */
	public static final class Cloud
	{
		private static final String EXCEPTIONS = "CLOUD_CERTIFICATE_EXCEPTIONS";

		/**
		 * Told how a download goes, on the main thread.
		 */
		public interface Transfer
		{
			void onProgress(int percentage);

			void onComplete(boolean success);

			void onCertificateVerificationFailed(@NonNull String certificate, @NonNull String validationError);
		}

		private Cloud()
		{
		}

		/**
		 * @return the cloud id's folder, null for an id that would leave the cloud
		 */
		@Nullable
		private static File folder(@NonNull String cloudId)
		{
			if (cloudId.contains("/") || cloudId.contains(".."))
				return null;
			String cloud = java.lang.System.getProperty("cloud.folder");
			return new File(cloud != null ? new File(cloud) : new File(Application.Path.data(), "cloud"), cloudId);
		}

		/**
		 * @return the cloud id's provisioning, its root marked with the id; null when the cloud
		 *         has none
		 */
		@Nullable
		public static Xml getProvisioning(@NonNull String cloudId)
		{
			File folder = folder(cloudId);
			Xml xml = folder == null ? null : Xml.load(new File(folder, "provisioning.xml"));
			if (xml != null)
				xml.setAttribute("id", cloudId);
			return xml;
		}

		public static void addCertificateException(@NonNull String certificate)
		{
			Settings.setPrivateValue(EXCEPTIONS, certificate, "1");
		}

		/**
		 * Copies the cloud id's file to target, reporting progress in steps of a tenth.
		 *
		 * @return the transfer, for {@link #cancel(Handle)}
		 */
		@NonNull
		public static Handle download(@NonNull String cloudId, @NonNull String name, @NonNull File target, @NonNull Transfer transfer)
		{
			Handle handle = new Handle(null) {};
			sTransfers.add(handle);
			File folder = folder(cloudId);
			String[] certificate = folder == null ? null : readCertificate(folder);
			if (certificate != null && getPrivateValueOf(certificate[0]) == null)
			{
				post(handle, () -> {
					sTransfers.remove(handle);
					transfer.onCertificateVerificationFailed(certificate[0], certificate[1]);
				});
				return handle;
			}
			byte[] data;
			try
			{
				data = folder == null ? null : java.nio.file.Files.readAllBytes(new File(folder, name).toPath());
			}
			catch (java.io.IOException e)
			{
				data = null;
			}
			if (data == null)
			{
				post(handle, () -> {
					sTransfers.remove(handle);
					transfer.onComplete(false);
				});
				return handle;
			}
			byte[] content = data;
			for (int step = 1; step <= 10; step++)
			{
				int percentage = step * 10;
				post(handle, () -> transfer.onProgress(percentage));
			}
			post(handle, () -> {
				sTransfers.remove(handle);
				try (FileOutputStream out = new FileOutputStream(target))
				{
					out.write(content);
					transfer.onComplete(true);
				}
				catch (java.io.IOException e)
				{
					LOG.error("Failed to write %s: %s", target, e);
					transfer.onComplete(false);
				}
			});
			return handle;
		}

		public static void cancel(@NonNull Handle transfer)
		{
			sTransfers.remove(transfer);
		}

		private static final List<Handle> sTransfers = new ArrayList<>();

		/**
		 * Signs in the web session of a scanned sign-in link: the link is opened on a thread of
		 * its own, and the answer comes back on the main thread: null when the page took it,
		 * else the error.
		 */
		@NonNull
		public static Handle authenticate(@NonNull String url, @NonNull java.util.function.Consumer<String> result)
		{
			Handle handle = new Handle(null) {};
			sTransfers.add(handle);
			new Thread(() -> {
				String error;
				try
				{
					java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
					int code = connection.getResponseCode();
					error = code / 100 == 2 ? null : code + " " + connection.getResponseMessage();
					connection.disconnect();
				}
				catch (java.io.IOException | RuntimeException e)
				{
					error = e.getMessage();
				}
				String answer = error;
				post(handle, () -> {
					sTransfers.remove(handle);
					result.accept(answer);
				});
			}).start();
			return handle;
		}

		private static void post(@NonNull Handle handle, @NonNull Runnable step)
		{
			AndroidUtil.handler.post(() -> {
				if (sTransfers.contains(handle))
					step.run();
			});
		}

		@Nullable
		private static String getPrivateValueOf(@NonNull String certificate)
		{
			return Settings.getPrivateValue(EXCEPTIONS, certificate);
		}

		@Nullable
		private static String[] readCertificate(@NonNull File folder)
		{
			try
			{
				List<String> lines = java.nio.file.Files.readAllLines(new File(folder, "certificate.txt").toPath());
				return lines.size() >= 2 ? new String[] {lines.get(0).trim(), lines.get(1).trim()} : null;
			}
			catch (java.io.IOException e)
			{
				return null;
			}
		}
	}

	/**
	 * Voice recording, for voice messages.
	 */
	public static final class Recording
	{
		@Nullable static MediaRecorder sRecorder;

		private Recording()
		{
		}

		/**
		 * Records the microphone to the file.
		 *
		 * @param codec "opus", or anything else for AAC
		 * @return whether recording started
		 */
		public static boolean start(@NonNull File file, @NonNull String codec)
		{
			stop();
			MediaRecorder recorder = new MediaRecorder();
			try
			{
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				boolean opus = "opus".equals(codec) && Build.VERSION.SDK_INT >= 29;
				recorder.setOutputFormat(opus ? MediaRecorder.OutputFormat.OGG : MediaRecorder.OutputFormat.MPEG_4);
				recorder.setAudioEncoder(opus ? MediaRecorder.AudioEncoder.OPUS : MediaRecorder.AudioEncoder.AAC);
				recorder.setOutputFile(file.getPath());
				recorder.prepare();
				recorder.start();
				sRecorder = recorder;
				return true;
			}
			catch (Exception e)
			{
				LOG.warning("Failed to record to %s: %s", file, e);
				recorder.release();
				return false;
			}
		}

		public static boolean isRecording()
		{
			return sRecorder != null;
		}

		public static void stop()
		{
			if (sRecorder == null)
				return;
			try
			{
				sRecorder.stop();
			}
			catch (RuntimeException e)
			{
				LOG.warning("Recording stopped with nothing recorded: %s", e);
			}
			sRecorder.release();
			sRecorder = null;
		}
	}

	/**
	 * Media and signalling security: what the engine supports, and what ZRTP agreed per call.
	 */
	public static final class Security
	{
		private Security()
		{
		}

		public static final class TLS
		{
			private TLS()
			{
			}

			/**
			 * @return the cipher suites of TLS connections, comma separated
			 */
			@NonNull
			public static String getAllCipherSuites()
			{
				try
				{
					return TextUtils.join(",", SSLContext.getDefault().getSupportedSSLParameters().getCipherSuites());
				}
				catch (Exception e)
				{
					return "";
				}
			}

			@NonNull
			public static String getAllNamedEllipticCurves()
			{
				return "secp256r1,secp384r1,secp521r1,x25519";
			}
		}

		public static final class SDES
		{
			private SDES()
			{
			}

			/**
			 * @return the SRTP crypto suites offered with SDES (RFC 4568), comma separated
			 */
			@NonNull
			public static String getAllCipherSuites()
			{
				return "AES_CM_128_HMAC_SHA1_80,AES_CM_128_HMAC_SHA1_32";
			}
		}

		public static final class DTLS
		{
			private DTLS()
			{
			}

			/**
			 * @return the SRTP protection profiles offered with DTLS (RFC 5764, 7714), comma
			 *         separated
			 */
			@NonNull
			public static String getAllCipherSuites()
			{
				return "SRTP_AES128_CM_SHA1_80,SRTP_AES128_CM_SHA1_32,SRTP_AEAD_AES_128_GCM";
			}
		}

		/**
		 * ZRTP: no remote party here speaks it, so no call has agreed on anything.
		 */
		public static final class ZRTP
		{
			private ZRTP()
			{
			}

			@Nullable
			public static String getCallerId(@NonNull CallEvent event)
			{
				return null;
			}

			public static boolean isSasDismissed(@NonNull CallEvent event)
			{
				return false;
			}

			public static boolean isEnrollmentDismissed(@NonNull CallEvent event)
			{
				return false;
			}
		}
	}

	/**
	 * Video: the camera's frames go to the encoder, the renderer draws the remote video. Neither
	 * exists here: frames are counted and dropped, and there is never a frame to draw. The
	 * renderer's thread runs while a call's video goes on.
	 */
	public static final class Video
	{
		static long sFrames;
		/** the renderer thread once it runs */
		@Nullable static Thread sRenderer;
		/** the renderer thread started for the calls' video */
		@Nullable static VideoRendererThread sThread;

		private Video()
		{
		}

		@Nullable static CameraInfo.Position sCamera = CameraInfo.Position.Front;

		/**
		 * @param camera the camera whose frames video calls send, null to send none
		 */
		public static void setCamera(@Nullable CameraInfo.Position camera)
		{
			sCamera = camera;
		}

		@Nullable
		public static CameraInfo.Position getCamera()
		{
			return sCamera;
		}

		public static void onPreviewFrame(@Nullable byte[] frame)
		{
			if (frame != null)
				sFrames++;
		}

		public static void onRendererStarted(@Nullable Thread renderer)
		{
			sRenderer = renderer;
			// video that ended while the renderer came up ends it now
			if (renderer != null)
				AndroidUtil.handler.post(Video::updateRenderer);
		}

		/**
		 * Starts the renderer thread when an answered call has video, and quits the running one
		 * when none has.
		 */
		static void updateRenderer()
		{
			boolean video = false;
			for (Calls.Live live : Calls.sCalls.values())
				video |= live.video && live.state == Call.State.Established;
			if (video && sThread == null)
				sThread = new VideoRendererThread();
			else if (!video && sThread != null && sThread == sRenderer)
			{
				sThread.quit();
				sThread = null;
			}
		}

		/**
		 * @return whether more frames are to be drawn
		 */
		public static boolean render()
		{
			return false;
		}
	}

	/**
	 * Audio: the system's calls (the app as the phone app) and their audio routes.
	 */
	public static final class Audio
	{

		private Audio()
		{
		}

		@NonNull
		public static AudioRoute[] getAvailableCallAudioRoutes()
		{
			AudioManager audio = AndroidUtil.getSystemService(Context.AUDIO_SERVICE);
			List<AudioRoute> routes = new ArrayList<>();
			routes.add(audio != null && audio.isWiredHeadsetOn() ? AudioRoute.Headset : AudioRoute.Earpiece);
			routes.add(AudioRoute.Speaker);
			if (audio != null && audio.isBluetoothScoOn())
				routes.add(AudioRoute.Bluetooth);
			return routes.toArray(new AudioRoute[0]);
		}

		public static void setCallAudioRoute(@NonNull AudioRoute route)
		{
			AudioManager audio = AndroidUtil.getSystemService(Context.AUDIO_SERVICE);
			if (audio != null)
				audio.setSpeakerphoneOn(route == AudioRoute.Speaker);
			sRoute = route;
		}

		@Nullable static AudioRoute sRoute;

		@NonNull
		public static AudioRoute getCallAudioRoute()
		{
			return sRoute != null ? sRoute : getAvailableCallAudioRoutes()[0];
		}

		public static void setMicrophoneMute(boolean mute)
		{
			AudioManager audio = AndroidUtil.getSystemService(Context.AUDIO_SERVICE);
			if (audio != null)
				audio.setMicrophoneMute(mute);
		}

		public static boolean isMicrophoneMute()
		{
			AudioManager audio = AndroidUtil.getSystemService(Context.AUDIO_SERVICE);
			return audio != null && audio.isMicrophoneMute();
		}

		/**
		 * A cellular call that the system hands to the app as the phone app; the stand-in has no
		 * cellular audio to route, so it is only logged.
		 */
		public static void onSystemCallAdded(@NonNull android.telecom.Call call)
		{
			LOG.info("System call added: %s", call);
		}

		public static void onSystemAudioStateChanged(@NonNull android.telecom.CallAudioState state)
		{
			LOG.info("System call audio: %s", state);
		}
	}

	/**
	 * The device as the engine sees it.
	 */
	public static final class System
	{
		private System()
		{
		}

		@NonNull
		public static CodecInfo[] getAudioCodecs()
		{
			return new CodecInfo[] {new CodecInfo("0", "PCMU"), new CodecInfo("8", "PCMA"), new CodecInfo("9", "G.722"), new CodecInfo("96", "Opus")};
		}

		@NonNull
		public static CodecInfo[] getVideoCodecs()
		{
			return new CodecInfo[] {new CodecInfo("97", "H.264"), new CodecInfo("98", "VP8")};
		}

		/**
		 * @param location latitude, longitude and accuracy, null while unknown; no server here
		 *                 asks for it, so it is only logged
		 */
		public static void setLocation(@Nullable double[] location)
		{
			LOG.info("Location: %s", Arrays.toString(location));
		}
	}

	/**
	 * The SIP log: a line for each registration and each call state that the engine reports.
	 */
	public static final class SipLog
	{
		static final StringBuilder sText = new StringBuilder();

		private SipLog()
		{
		}

		static void add(@NonNull String format, Object... args)
		{
			sText.append(Timestamp.now().toDate()).append(' ').append(String.format(java.util.Locale.ROOT, format, args)).append('\n');
		}

		@NonNull
		public static String getText()
		{
			return sText.toString();
		}
	}

	/**
	 * Plays the network's part, for a run or a test: what remote parties and the provider's
	 * servers do.
	 */
	public static final class Remote
	{
		private Remote()
		{
		}

		/**
		 * A call comes in to the account.
		 */
		@NonNull
		public static CallEvent call(@Nullable String accountId, @NonNull String uri, @Nullable String displayName, boolean video)
		{
			return Events.addCall(uri, displayName, accountId != null ? accountId : Registration.getDefaultAccountId(),
					CallEvent.DIRECTION_INCOMING, video, Call.State.IncomingRinging);
		}

		/**
		 * The provider calls this phone back over the cellular network, after a web callback
		 * request.
		 */
		@NonNull
		public static CallEvent callback(@Nullable String accountId, @NonNull String uri)
		{
			return Events.addCall(uri, null, accountId != null ? accountId : Registration.getDefaultAccountId(),
					CallEvent.DIRECTION_INCOMING, false, Call.State.IncomingRinging, CallEvent.TYPE_GSM);
		}

		/**
		 * A message comes in to the account, in the stream of its sender.
		 */
		@NonNull
		public static MessageEvent message(@Nullable String accountId, @NonNull String uri, @Nullable String displayName, @NonNull String body)
		{
			RemoteUser sender = Contacts.user(uri, displayName);
			List<RemoteUser> users = new ArrayList<>();
			users.add(sender);
			EventStream stream = EventStream.getSingle(sender.toStreamParty(), true);
			MessageEvent event = new MessageEvent(Events.sNextEventId++, stream, accountId != null ? accountId : Registration.getDefaultAccountId(),
					Timestamp.now(), users, CallEvent.DIRECTION_INCOMING, body);
			Events.sEvents.add(0, event);
			sObserver.onNewMessage(event);
			Events.changed(event);
			return event;
		}

		/**
		 * The remote party answers a placed call.
		 */
		public static void answer(@NonNull CallEvent event)
		{
			Calls.Live live = Calls.live(event);
			if (live != null && !live.state.isTerminal() && live.state != Call.State.Established)
				Calls.setState(live, Call.State.Established);
		}

		/**
		 * The sender of an incoming message attaches content, which is to be downloaded.
		 */
		@NonNull
		public static EventAttachment attach(@NonNull MessageEvent message, @NonNull String name, @NonNull String contentType, @NonNull byte[] content)
		{
			EventAttachment attachment = new EventAttachment(message.getEventId() + "/" + name, contentType, null, EventAttachment.STATUS_PENDING, null);
			message.addAttachment(attachment);
			Events.sRemoteContent.put(attachment.getId(), content);
			Events.changed(message);
			return attachment;
		}

		/**
		 * @return how many camera frames the remote parties have been sent
		 */
		public static long receivedVideoFrames()
		{
			return Video.sFrames;
		}

		/**
		 * @return the DTMF digits the remote party heard on the call
		 */
		@NonNull
		public static String receivedDtmf(@NonNull CallEvent event)
		{
			Calls.Live live = Calls.live(event);
			return live == null ? "" : live.dtmf.toString();
		}

		/**
		 * @return the address that the call was transferred to, null when it wasn't
		 */
		@Nullable
		public static String transferTarget(@NonNull CallEvent event)
		{
			return Calls.sTransferTargets.get(event.getEventId());
		}

		/**
		 * The remote party ends the call; a call that was never answered is missed.
		 */
		public static void hangUp(@NonNull CallEvent event)
		{
			Calls.Live live = Calls.live(event);
			if (live == null || live.state.isTerminal())
				return;
			if (live.event.getDirection() == CallEvent.DIRECTION_INCOMING && live.state != Call.State.Established)
			{
				live.event.setResult(CallEvent.Result.Missed);
				Calls.setState(live, Call.State.IncomingMissed);
			}
			else
				Calls.setState(live, Call.State.Terminated);
		}
	}
}
