/*
 * Base application class that owns startup, shutdown, queued push messages, low-memory cache
 * flushing and a few lazily loaded resources. Subclasses supply the context, the push handler and
 * alert handling. Startup goes through start(), which loads the library once, calls onStart only
 * when the app is not yet running, and then drains the push queue. onStart reads the provisioning
 * XML, calls createContext, installs the static listeners as the library observer, sets the
 * running flag and then calls the subclass hooks. handlePush queues data under the queue's lock
 * and reaches start() through AndroidUtil.rendezvous. The terminator clears the running flag, so a
 * later start() runs onStart again.
 */
package cz.dorvezo.app;

import com.android.billingclient.api.Purchase;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.WebView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Location;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.RingtoneItem;
import cz.dorvezo.gui.R;
import cz.dorvezo.iab.IabManager;
import cz.dorvezo.iab.SubscriptionVerifier;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.support.TerminateTask;
import cz.dorvezo.push.PushHandler;
import cz.dorvezo.ringtone.RingtoneHandler;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.GsmCallUtil;
import cz.dorvezo.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;

public abstract class Application extends android.app.Application implements
        Listeners.OnNetworkChangeDetected, Listeners.OnCallThroughResult
{
	public static final Log LOG = new Log(Application.class);

	/**
	 * Both listener sets are backed by a WeakHashMap, so registering does not keep an object
	 * alive. A collected listener drops out of the set and is no longer notified.
	 */
	public static final Set<OnFlushCache> onFlushCache = Collections.newSetFromMap(new WeakHashMap<>());
	public static final Set<OnTerminated> onTerminated = Collections.newSetFromMap(new WeakHashMap<>());

	/**
	 * This object becomes the library observer in onStart; besides the inherited callbacks, it
	 * resolves the ringtone for call events.
	 */
	public static final Listeners listeners = new Listeners() {
       	/**
       	 * Resolve the ringtone for the given event.
		 *
		 * @param event {@link CallEvent} which occurred.
       	 */
		@Override
		@Nullable public Object getRingtone(@NonNull final CallEvent event)
		{
			final String notification = event.getStream().getAttribute("notification");

			final RingtoneHandler rth = RingtoneHandler.getInstance();

			// The account's current call tone is looked up first, but it is used only when the
			// notification check passes and no contact ringtone is found.
			final RingtoneItem ringtone = rth.getCurrentCallTone(event.getAccountId());

			// ring only when the notification attribute is unset or "0"
			if(notification == null || notification.equals("0"))
			{
				// A contact-specific ringtone takes precedence over the account tone; a null or
				// empty value falls through to the account tone.
				final String tone = Application.instance().getContactRingtone(event);
				if(!TextUtils.isEmpty(tone))
				{
					return RingtoneManager.getRingtone(AndroidUtil.getContext(), Uri.parse(tone));
				}
				else
				{
					// The account tone is either a Uri, played through RingtoneManager, or some
					// other value, which is turned into a string and resolved by the
					// RingtoneHandler.
					if (ringtone.getResource() instanceof Uri)
					{
						return RingtoneManager.getRingtone(AndroidUtil.getContext(), (Uri) ringtone.getResource());
					}
					else
					{
						return rth.getRingtone(String.valueOf(ringtone.getResource()));
					}
				}
			}

			// Any other notification value, for example "1", yields null, so no ringtone is
			// supplied for the event.
			return null;
		}
	};
	
	public static final TerminateTask terminator = new TerminateTask() {
		/*
		 * Terminate either immediately or through warning
		 */
		@Override
		public void execute()
		{
			Activity.finishAll();
			
			// Before start() has set the running flag, there is no running state to wind down, so
			// the termination callbacks are delivered at once instead of going through the
			// inherited execute().
			if(Application.isRunning())
				super.execute();
			else
				onTerminated();
		}
		
		@Override
		protected void onTerminated()
		{
			// Registered OnTerminated listeners are notified before the inherited handling runs.
			for(OnTerminated fa : Application.onTerminated)
				fa.onTerminated();
			
			super.onTerminated();
			// the next start starts the application again
			instance().mRunning = false;
		}
		
		@Override
		public void cancel()
		{
			// A cancel is ignored when the app is not running, matching execute(), which then
			// never invoked the inherited task.
			if(Application.isRunning())
				super.cancel();
		}
	};
	
	/*
	 * Push notifications queued for handling
	 */
	private final static List<Map<String, String>> sPushes = new LinkedList<>();
	private CallEvent mCurrentCallEvent;
	private boolean mRunning = false;
	private boolean mTablet;
	/**
	 * Declared volatile, so a config set on one thread is seen by readers on other threads without
	 * locking.
	 */
	private volatile CallActionSheetConfig mCurrentActionSheetConfig;

	private static final String PUSH_ALERT_CALL_MISSED = "incoming_call_missed";

	private ArrayList<IabManager.Addon> mPayedAddons;

	/**
	 * Holds the lazily created push handler, or this AtomicReference itself as a marker that
	 * createPushHandler returned null.
	 */
	@NonNull private final AtomicReference<Object> mPushHandler = new AtomicReference<>();

	/**
	 * Holds the lazily loaded metadata Bundle, or this AtomicReference itself as a marker that
	 * loadMetaData returned null.
	 */
	@NonNull private final AtomicReference<Object> mMetaData = new AtomicReference<>();

	public static class Path
	{
		@NonNull
		public static File cache()
		{
			return AndroidUtil.getApplicationContext().getCacheDir();
		}
		
		@NonNull
		public static File data()
		{
			// Private directory named data; onStart reads its fallback provisioning.xml from here.
			return AndroidUtil.getApplicationContext().getDir("data", MODE_PRIVATE);
		}
		
		@NonNull
		public static File temp()
		{
			// The mkdirs result is ignored; the File is returned whether or not the directory
			// could be created.
			File temp = new File(cache(), "temp");
			temp.mkdirs();
			return temp;
		}
	}

	public interface OnTerminated
	{
		@MainThread
		void onTerminated();
	}

	public interface OnFlushCache
	{
		@MainThread
		void onFlushCache();
	}

	/**
	 * Check if the device is running on tablet.
	 * @return true if running on tablet, false otherwise
	 */
	public boolean isTablet()
	{
		return mTablet;
	}

	// ------------------------------------------------------------------------
	// Application implementation
	// ----------------------------
	@MainThread
    @Override
    public void onCreate()
    {
        super.onCreate();

        LOG.info("Creating...");

        // The global context must be set before anything calls instance(), which throws until
        // AndroidUtil has a context.
        AndroidUtil.setContext(this);

		// The tablet flag is read once from resources here, and isTablet returns this cached
		// value.
		mTablet = getResources().getBoolean(R.bool.tablet);
    }

	@NonNull
	public PushHandler getPushHandler()
	{
		// Double-checked lazy creation: the lock is taken only while nothing is cached, and the
		// second read inside it keeps two threads from both calling createPushHandler. A null from
		// the factory is cached as the mPushHandler marker, so the factory is not called again,
		// and the marker is turned back into null before returning.
		Object ret = mPushHandler.get();
		if (ret == null)
		{
			synchronized (mPushHandler)
			{
				ret = mPushHandler.get();
				if (ret == null)
				{
					ret = createPushHandler();
					if (ret == null)
					{
						ret = mPushHandler;
					}

					mPushHandler.set(ret);
				}
			}
		}

		if (ret == mPushHandler)
		{
			ret = null;
		}

		return (PushHandler) ret;
	}

	@NonNull
	public Bundle getMetaData()
	{
		// Uses the same lock-checked scheme as getPushHandler, so the package metadata is loaded
		// once and then reused.
		Object ret = mMetaData.get();
		if (ret == null)
		{
			synchronized (mMetaData)
			{
				ret = mMetaData.get();
				if (ret == null)
				{
					ret = loadMetaData();
					if (ret == null)
					{
						ret = mMetaData;
					}

					mMetaData.set(ret);
				}
			}
		}

		if (ret == mMetaData)
		{
			ret = null;
		}

		return (Bundle) ret;
	}

	public CallActionSheetConfig getCurrentActionSheetConfig()
	{
		return mCurrentActionSheetConfig;
	}

	public void setCurrentActionSheetConfig(CallActionSheetConfig cfg)
	{
		this.mCurrentActionSheetConfig = cfg;
	}

	public void setCurrentCallEvent(@Nullable CallEvent event)
	{
		mCurrentCallEvent = event;
	}

	@Nullable
	public CallEvent getCurrentCallEvent()
	{
		return mCurrentCallEvent;
	}

	@NonNull
    public static Application instance()
    {
        // Fails fast when AndroidUtil has no context yet; otherwise the cast requires the
        // registered application object to be a subclass of this class.
        if(!AndroidUtil.hasContext())
            throw new IllegalStateException("Invalid application specified in Android Manifest");
        
        return (Application)AndroidUtil.getApplicationContext();
    }

    /**
     * Start the application.
     */
    @MainThread
    public static void start()
    {
    	final Application instance = instance();
    	
    	// Loading the library first lets onStart and handlePushes rely on Instance; on later calls
    	// loadLibrary returns at once.
    	loadLibrary();
    	
    	// check if application is not already running
    	if(!isRunning())
    		instance.onStart();

		// Queued pushes are drained on every start() call, even when the app was already running,
		// which is how pushes from handlePush get processed.
		instance.handlePushes();
    }

    @MainThread
	public void onStart()
    {
    	// onStart is meant to be reached through start(), which checks isRunning first; a second
    	// direct call throws.
    	if(isRunning())
    		throw new IllegalStateException("The application has already started");

    	//
    	// load the provisioning file
    	//

    	Xml xml = null;
		// Provisioning is searched in order: the theme's provisioning resource, then
		// provisioning.xml in the assets, then provisioning.xml in Path.data(). The first stream
		// found is used, and a missing file at any step is not an error.
		InputStream is = Theme.instance().open(null, "provisioning", new String[] {"xml"});
		if(is == null)
			try {
				is = getAssets().open("provisioning.xml");
			}
			catch (FileNotFoundException e) {
				// this is allowed, ignore this exception
			}
			catch (IOException e) {
				LOG.fail("Failed to read provisioning.xml from assets: %s", e);
			}

		if(is == null)
			try {
				is = new FileInputStream(new File(Path.data(), "provisioning.xml"));
			}
			catch (FileNotFoundException e) {
				// this is allowed, ignore this exception
			}

		if(is != null)
		{
			// A parse failure is only logged and leaves xml null, and createContext then receives
			// null.
			xml = Xml.parse(is);
			if(xml == null)
				LOG.fail("Failed to parse provisioning XML");
			try {
				is.close();
			}
			catch (IOException e) {
				// the provisioning is read already
			}
		}

        //
        // create the context
        //

        createContext(xml);
        
        //
        // add the observer
        //
        
        listeners.register(this);
        // The static listeners object becomes the library observer, with this application
        // registered in it for network-change and call-through callbacks.
        Instance.setObserver(listeners);

        // The flag is set before the subclass hooks run, so code they call sees isRunning() as
        // true, and from here on start() skips onStart.
        mRunning = true;

		onContextCreated();

		GuiContext.instance().onInitialized();

		// Push registration is also repeated by onNetworkChangeDetected whenever a network other
		// than None is reported.
		getPushHandler().register();
		migrateQuickDial();

		// The addon list is rebuilt from assets on each onStart, replacing any list built earlier
		// by getPayedAddons.
		initializeAddons();
		// Subscriptions bought in the store are verified again when they near their end.
		new SubscriptionVerifier(verified -> LOG.info("Subscriptions verified: %b", verified)).verify(Purchase.queryPurchases());

		Activity.updateApplicationLifecycle();
		Instance.Registration.updateAll();
		// WebView remote debugging follows the remoteDebugWebview value as read at this point of
		// startup.
		WebView.setWebContentsDebuggingEnabled(GuiContext.instance().remoteDebugWebview.get());
    }

	@MainThread
	protected abstract void onContextCreated();
    
    //
    // -------------------------------------------------------------------------
    // Memory handling
    // --------------------------------------
    //

	@Override
	public void onTrimMemory(final int level)
	{
		// Only these four trim levels flush caches; other levels, such as UI hidden or background,
		// only reach the superclass.
		if(level == TRIM_MEMORY_MODERATE ||
				level == TRIM_MEMORY_COMPLETE ||
				level == TRIM_MEMORY_RUNNING_CRITICAL ||
				level == TRIM_MEMORY_RUNNING_LOW)
			trimMemory();
			
		super.onTrimMemory(level);
	}

	/**
	 * Function called when the low memory condition is reported.
	 */
	public void trimMemory()
	{
		flushCaches();
	}

	private void flushCaches()
	{
		LOG.info("Flushing caches");
    	// Iteration runs over the weak set, so listeners that have already been collected are not
    	// called.
    	for(OnFlushCache fc : onFlushCache)
    		fc.onFlushCache();
	}

    //
    // -------------------------------------------------------------------------
    // Status management
    // --------------------------------------
    //
    
    public static boolean isRunning()
    {
    	// Goes through instance(), so this throws before the application context exists.
    	return instance().mRunning;
    }

	/**
	 * Handle the push request. Add the push request to the queue and then try to handle it.
	 * @param data map with the push data in form of dictionary (key -> value)
	 */
	public static void handlePush(@NonNull final Map<String, String> data)
	{
		// The queue's lock is shared with handlePushes, which holds it for the whole drain. A push
		// added meanwhile waits until the queue has been cleared and is then kept for the next
		// drain.
		synchronized (sPushes)
		{
			LOG.info("Push notification %H queued for handling", data);
			// queue the push for handling
			sPushes.add(data);
		}

		// start() is run through AndroidUtil.rendezvous; it starts the app if needed and then
		// drains the queue, including this push.
		AndroidUtil.rendezvous(Application::start);
	}

	/**
	 * Handle all pushes on queue.
	 */
	@MainThread
	protected void handlePushes()
	{
		synchronized (sPushes)
		{
			// Each push is handled in its own try block, so one failing push does not stop the
			// rest, and the whole queue is cleared afterwards, failed pushes included.
			for (Map<String, String> push : sPushes)
			{
				try
				{
					final String alert = push.get("alert");
					LOG.info("Handling push notification %H", push);
					
					// Pushes without an alert, and missed-call alerts, go to the library as a
					// pushMessage XML; any other alert goes to the subclass through
					// processPushAlert.
					if(alert == null || PUSH_ALERT_CALL_MISSED.equals(alert))
					{
						Instance.Notifications.Push.handle(AndroidUtil.toXml("pushMessage", push));
					}
					else
					{
						processPushAlert(push, alert);
					}
				}
				catch (Throwable e)
				{
					LOG.warning("Push handling failed: %s", e);
				}
			}
			sPushes.clear();
		}
	}

	/**
	 * Handle the push notification with a non-null alert other than the missed call alert.
	 * @param push push data
	 * @param alert non empty alert
	 */
	abstract protected void processPushAlert(@NonNull Map<String, String> push, @NonNull String alert);

	/**
	 * Load the library the uses the given implementation.
	 * The function is idempotent, calling it several times
	 * has no effect and the library loads only once.
	 */
	@MainThread
    public static void loadLibrary()
    {
    	// The check on Instance.library is what makes repeat calls return early; onLibraryLoaded
    	// runs only after a load that passed this check.
    	if(Instance.library != null)
    		return;
    	
    	final Application instance = instance();

    	Instance.loadLibrary(instance);

    	instance.onLibraryLoaded();
    }

	@MainThread
	protected void onLibraryLoaded()
	{
		// default implementation does nothing
	}

    //
    // -------------------------------------------------------------------------
    // Data accessors
    // --------------------------------------
    //
    
    @MainThread
    public abstract void createContext(@Nullable Xml xml);

    @MainThread
    public abstract void checkAccounts();

    public abstract boolean isZrtpEnabled();

	public boolean isProviderListAvailable()
	{
		return true;
	}

	/**
	 * Default for subclasses: no theme path; getFormName likewise defaults to null.
	 */
	@Nullable
	public File getThemePath()
	{
		return null;
	}

	public String getFormName(String category)
	{
		return null;
	}

    /**
     * Get all addons that are 'payed' (have been downloaded).
     * @return - all addons that are 'payed'
     */
    public ArrayList<IabManager.Addon> getPayedAddons()
    {
        if(mPayedAddons != null)
            return mPayedAddons;
        else
        {
            // Builds the list on the first call when onStart has not done so yet.
            initializeAddons();
            return mPayedAddons;
        }
    }

	protected void initializeAddons()
	{
		// The list is replaced before reading, so a missing or unreadable addons.xml leaves it
		// empty rather than null.
		mPayedAddons = new ArrayList<>();

		try
		{
			final InputStream stream = getAssets().open("addons.xml");
			try
			{
				final Xml xml = Xml.parse(stream);
				for(final Xml addon: xml.getChildren())
				{
					if("addon".equals(addon.getName()))
					{
						// An addon element without an id is skipped; if the subscription attribute
						// is present, whatever its value, the addon is flagged as a subscription.
						final String id = addon.getAttribute("id");
						final String subscription = addon.getAttribute("subscription");
						if(id != null)
							mPayedAddons.add(new IabManager.Addon(id, subscription != null));
					}
				}
			}
			finally
			{
				// Runs in finally, so the asset stream is closed even when parsing or walking the
				// children throws.
				Collections.singletonList(stream).get(0).close();
			}
		}
		catch(final IOException e)
		{
			// IO errors, including a missing addons.xml, are only logged at debug level and keep
			// whatever was added so far.
			LOG.debug("Error while loading addons:\n" + e.toString());
		}
	}

    /**
     * @return Return the name of the contact ringtone or null if no contact ringtone is given
     */
    protected abstract String getContactRingtone(CallEvent event);


	@MainThread
	@NonNull
	protected abstract PushHandler createPushHandler();

	public abstract void migrateQuickDial();

	@NonNull
	protected Bundle loadMetaData()
	{
		try
		{
			// Metadata comes from this package's own application info. A null metaData or a failed
			// lookup both yield an empty Bundle.
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null)
			{
				return ai.metaData;
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			LOG.fail(new Location().up(), e);
		}
		return new Bundle();
	}

	@MainThread
	@Override
	public void onNetworkChangeDetected(@NonNull final Network networkType)
	{
		// Any network other than None triggers a new push registration, for example after
		// switching from Wi-Fi to mobile data.
		if (networkType != Network.None)
		{
			getPushHandler().register();
		}
	}

	@Override
	public boolean onCallThroughResult(@NonNull final CallEvent event, @NonNull final PeerAddress to)
	{
		// Call-through needs a device that can dial over GSM, and emulators pass as well. The
		// permission request completes later, but true is returned at once to report that the
		// call-through is being handled.
		if (GsmCallUtil.checkSystemFeature() || Util.isEmulator())
		{
			Permission.fromStrings(Manifest.permission.WRITE_CONTACTS).request((params, result) -> {
				if (result == Permission.Status.Granted)
				{
					// Every outcome of a granted request ends in a dial: the finally block runs
					// after the early returns and after an exception. A refused permission dials
					// without creating a contact.
					try {
						final AccountXml account = Instance.Registration.getAccount(event.getAccountId());
						if (account == null)
						{
							LOG.error("Invalid account %s", event.getAccountId());
							return;
						}

						// The account's cth_contact_title is used first, and the theme string
						// @call_through_contact is the fallback when it is empty. If both are
						// missing, no contact is created, but the finally block still dials.
						String name = account.getString("cth_contact_title");
						if (TextUtils.isEmpty(name))
							name = Theme.getString("@call_through_contact");

						if (name == null)
						{
							LOG.error("No title for call-through");
							return;
						}

						// Contact creation is enabled per account, and only by the exact value
						// "1".
						if ("1".equals(account.getString("createCallthroughContact")))
						{
							Util.createCallThroughContact(name, to.get());
						}
					}
					finally {
						dialGsm(to.get());
					}
				}
				else
				{
					dialGsm(to.get());
				}
			});

			return true;
		}

		LOG.warning("Device can't call over GSM, call-through failed");
		return false;
	}

	protected void dialGsm(final String address)
	{
		GsmCallUtil.dialGsm(address);
	}

	/**
	 * Closes all activities and flushes caches, but leaves the running flag set.
	 */
	public void onTaskRemoved()
	{
		Activity.finishAll();
		flushCaches();
	}

	//
    // -------------------------------------------------------------------------
    // Fonts
    // --------------------------------------
    //

	public Typeface getDefaultFont()
	{
		return getFont(FontFace.REGULAR);
	}

	public Typeface getLightFont()
	{
		return getFont(FontFace.LIGHT);
	}

	public Typeface getMediumFont()
	{
		return getFont(FontFace.MEDIUM);
	}

	/**
	 * Only the font family changes with the face; the style is always NORMAL, and REGULAR shares
	 * the default branch with any other value.
	 */
	public Typeface getFont(FontFace fontFace)
	{
		switch (fontFace)
		{
			case LIGHT: return Typeface.create("sans-serif-light", Typeface.NORMAL);
			case MEDIUM: return Typeface.create("sans-serif-medium", Typeface.NORMAL);
			case REGULAR:
			default: return Typeface.create("sans-serif", Typeface.NORMAL);
		}
	}

	public enum FontFace
	{
		LIGHT, REGULAR, MEDIUM
	}
}
