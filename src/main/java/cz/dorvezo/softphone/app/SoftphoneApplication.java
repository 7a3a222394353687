/*
 * Connects the softphone library's callbacks to Android notifications, the call screen, the native
 * call log and dialogs. Library events arrive through the listener interfaces: new and changed
 * calls, registration changes, messages, voicemail, push tests and certificate failures. Most of
 * them end in the NotificationHandler created in onCreate, or in a status notification that
 * updateStatusNotification builds and posts through Instance.Notifications. A version-specific
 * Api16/Api21/Api23 object decides whether a new call opens the call activity. The GUI settings
 * registered in onContextCreated come back through onKeyChanged to refresh the status
 * notification, the missed-call notification or outgoing call handling. From Android 8 the exit
 * service is started only after an activity resumes while the process is in the foreground.
 */
package cz.dorvezo.softphone.app;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.CallLog;
import android.support.annotation.AnyThread;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.firebase.FirebaseApp;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.push.DummyPushHandler;
import cz.dorvezo.push.PushHandler;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.CallUtil;
import cz.dorvezo.softphone.contact.Contact;
import cz.dorvezo.softphone.content.SoftphoneCallHandlerAppInterface;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.content.receiver.IncomingGsmCallReceiver;
import cz.dorvezo.softphone.content.receiver.OutgoingCallReceiver;
import cz.dorvezo.softphone.push.FirebasePushHandler;
import cz.dorvezo.softphone.quickdial.QuickDialUtil;
import cz.dorvezo.softphone.service.ExitService;
import cz.dorvezo.softphone.service.VideoService;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * Main application singleton
 */
public abstract class SoftphoneApplication extends Application
        implements Application.OnTerminated,
        Listeners.OnCallStateChanged,                     // for handling terminated calls
        Listeners.OnCertificateVerification,              // for certificate exception dialog
        Listeners.OnNewCall,                              // for starting incoming call activity
        Listeners.OnNewMessage,                           // for new message notification
        Listeners.OnPushTestArrived,                      // for push notification test
        Listeners.OnPushTestScheduled,                    // for push notification test
        Listeners.OnRegistrationStateChanged,             // for status notification
        Listeners.OnVoicemail,                            // for voicemail notification
        Listeners.OnEventsChanged,                        // for unread messages notification
        GuiContext.OnKeyChanged,                          // for notification management
        NotificationListener                              // for native notifications
{
    /**
     * Class alias for the launcher
     */
    public static final String ALIAS_LAUNCHER = "cz.dorvezo.softphone.LauncherAlias";

    /**
     * Class alias for media
     */
    public static final String ALIAS_MEDIA = "cz.dorvezo.softphone.message.MediaAlias";

    /**
     * Class alias for dialing
     */
    public static final String ALIAS_DIAL = "cz.dorvezo.softphone.DialAlias";

    // alias for processing URLs
    public static final String ALIAS_PROCESS_URL = "cz.dorvezo.softphone.ProcessUrlAlias";
    // alias for URL commands
    public static final String ALIAS_URL_COMMAND = "cz.dorvezo.softphone.UrlCommandAlias";

    /**
     * Name of the SharedPreferences file holding, per account id, the new-voicemail count last
     * shown; onVoicemail compares against it so an unchanged count gives no repeated notification.
     */
    private static final String SHARED_PREFERENCE_NEW_VOICEMAIL_COUNT = "SHARED_PREFERENCE_NEW_VOICEMAIL_COUNT";

    /**
     * Implements version specific functionality
     */
    private static final Api16 API = Build.VERSION.SDK_INT >= 23 ? new Api23() : Build.VERSION.SDK_INT >= 21 ? new Api21() : new Api16();

    /**
     * Lifecycle callback that starts the exit service on API 26 and later; it is kept in a field
     * so registerExitServiceStartCallback can remove an earlier one and so the callback can remove
     * itself once the service starts.
     */
    private ActivityLifecycleCallbacks mExitServiceStartCb;

    /**
     * Listens for GSM phone state changes
     */
    @Nullable
    private IncomingGsmCallReceiver mIncomingGsmCallReceiver;

    /**
     * Provides all kinds of notification
     */
    private NotificationHandler mNotificationHandler;

    /**
     * Handles {@link Listeners.OnEventsChanged} callback,
     * to display unread messages native notification.
     */
    @UiThread
    private void updateUnreadNotification() {
        // Check only message events
        final EventQuery query = new EventQuery();
        // Only incoming message events are checked. The stream key and time bound are reset for
        // each stream in the loop below.
        query.directionMask = CallEvent.DIRECTION_INCOMING;
        // Restricting to message events keeps call events in the same stream from counting as
        // unread.
        query.eventType = MessageEvent.class;

        final EventPaging paging = new EventPaging();
        // Only whether any unseen message exists matters, so one result per stream is enough.
        paging.limit = 1;

        // For every stream
        final StreamQuery streamQuery = new StreamQuery();
        // Each stream is checked in turn; the method returns at the first stream with an unseen
        // incoming message and leaves the notification alone, and cancels only when no stream has
        // one.
        for (EventStream stream : Instance.Events.fetch(streamQuery).streams) {
            query.streamKey = stream.key;

            // Show only unseen messages
            Timestamp seen = stream.getLastSeenTimestamp();
            // The bound sits one microsecond past the last seen timestamp, e.g. seen at 5,000,000
            // µs gives newerThan 5,000,001 µs, so the last seen message itself is never counted as
            // unseen.
            query.newerThan = Timestamp.fromMicroseconds(seen.toMicroseconds() + 1);

            // Are there any unseen messages?
            if (Instance.Events.fetch(query).events.length > 0) {
                // Yes, we have unread message notification.
                // And we have no reason to search any more.
                return;
            }
        }

        // No unread message
        instance().cancelMessageNotification();
    }

    @Override
    @UiThread
    public void onEventsChanged(@NonNull ChangedEvents changedEvents, @NonNull ChangedStreams changedStreams) {
        // The change sets are not inspected; every change triggers a full rescan of all streams.
        updateUnreadNotification();
    }

    /**
     * Defines API rules for onNewCall method
     */
    private static class Api16 {
        /**
         * Below API 21 every new call, incoming or outgoing, opens the call activity.
         */
        public void onNewCall(@NonNull Context context, @NonNull CallEvent callEvent) {
            CallActivity.startCallActivity(context, callEvent);
        }

        /**
         * Should status updates be ignored?
         * @return boolean
         */
        public boolean ignoreStatusUpdate() {
            // Below API 23 status updates are never ignored.
            return false;
        }
    }

    /**
     * Rules for API 21+. Allows showing an incoming call as a notification
     */
    @TargetApi(21)
    private static class Api21 extends Api16 {
        @Override
        public void onNewCall(@NonNull Context context, @NonNull CallEvent callEvent) {
            // The call activity is skipped only when incoming calls as notifications are enabled,
            // the call is incoming, and the call is not yet established. In that case nothing is
            // started here. An established call always gets the activity.
            if (!SoftphoneGuiContext.instance().incomingCallAsNotification.get() || callEvent.getDirection() != CallEvent.DIRECTION_INCOMING || Instance.Calls.getState(callEvent) == Call.State.Established) {
                super.onNewCall(context, callEvent);
            }
        }
    }

    /**
     * API 23 specific rules. Status updates are ignored in doze mode while push is registered.
     */
    @TargetApi(23)
    private static class Api23 extends Api21 {

        /**
         * True only while the device is in doze (isDeviceIdleMode) and the push handler reports
         * itself registered; in that case push is relied on instead of status updates.
         */
        @AnyThread
        @Override
        public boolean ignoreStatusUpdate() {
            SoftphoneApplication instance = SoftphoneApplication.instance();
            return ((PowerManager) instance.getSystemService(POWER_SERVICE)).isDeviceIdleMode() && instance.getPushHandler().isRegistered();
        }
    }

    /**
     * Null until onCreate assigns it; the other methods here use the field without a null check,
     * so they depend on onCreate having run.
     */
    @Nullable
    public NotificationHandler getNotificationHandler() {
        return mNotificationHandler;
    }

    /**
     * Provide non-ui thread access to the application instance
     *
     * @return {@link SoftphoneApplication}
     */
    @NonNull
    public static SoftphoneApplication instance() {
        // The cast succeeds only when this subclass is the process's Application; otherwise it
        // throws ClassCastException.
        return (SoftphoneApplication) AndroidUtil.getApplicationContext();
    }

    @Override
    @CallSuper
    protected void onLibraryLoaded() {
        // The base class runs first; then the call handler is installed, so the library has it
        // before the status notification is refreshed.
        super.onLibraryLoaded();
        Instance.setCallHandler(new SoftphoneCallHandlerAppInterface());
        updateStatusNotification();
    }

    @UiThread
    @Override
    @CallSuper
    public void onCreate() {
        super.onCreate();

        // Created first because cancelCallNotification below, and every callback that follows,
        // dereference this handler.
        mNotificationHandler = new NotificationHandler();

        // Registers this object so onTerminated clears running notifications when the library
        // shuts down.
        onTerminated.add(this);

        // Clears any call-in-progress notification that is still showing when the application
        // starts.
        cancelCallNotification();

        // Android 8 (API 26) restricts starting services from the background, so there the start
        // is deferred until an activity is in the foreground.
        if(Build.VERSION.SDK_INT < 26) {
            startService(new Intent(this, ExitService.class));
        } else {
            registerExitServiceStartCallback();
        }
    }

    @Override
    @CallSuper
    public void onStart() {
        super.onStart();

        // A new receiver for ACTION_PHONE_STATE_CHANGED is created and registered each time
        // onStart runs, and the field holds the latest one.
        mIncomingGsmCallReceiver = new IncomingGsmCallReceiver();
        registerReceiver(mIncomingGsmCallReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // Ensure accounts go online if they should
        Instance.Registration.updateAll();

        // Runs after updateAll so the notification reflects the registration attempt just
        // requested.
        updateStatusNotification();
    }

    @UiThread
    @Override
    @NonNull
    public PushHandler createPushHandler() {
        // The FCM handler is returned only when the push setting is on and at least one
        // FirebaseApp is initialized. If the setting is on but no FirebaseApp exists, the setting
        // is switched off and a dummy handler is returned.
        boolean disablePushNotifications = false;
        if (SoftphoneGuiContext.instance().pushNotificationsEnabled.get()) {
            if (FirebaseApp.getApps(this).size() != 0) {
                LOG.info("Using FCM for push");
                return new FirebasePushHandler();
            } else {
                LOG.info("PN enabled but FCM not available, disabling PN");
                // No Firebase app available
                disablePushNotifications = true;
            }
        }

        // Written only in the no-Firebase case, so a setting that was already off is left
        // untouched.
        if (disablePushNotifications)
            SoftphoneGuiContext.instance().pushNotificationsEnabled.set(false);

        LOG.info("Push disabled");
        return new DummyPushHandler();
    }

    @AnyThread
    @Override
    public void onNewMessage(final @NonNull MessageEvent messageEvent) {
        // Messages use the same notification path as calls, with no call state.
        doNotification(messageEvent, null);
    }

    @AnyThread
    @Override
    public void doNotification(@NonNull final Event event, final @Nullable Call.State callState) {
        // Posting to AndroidUtil.handler lets this be called from any thread; the notification is
        // built after this method returns, not during it.
        AndroidUtil.handler.post(() -> mNotificationHandler.doNotification(event, callState));
    }

    @UiThread
    @Override
    protected void processPushAlert(@NonNull Map<String, String> aps, @NonNull String id) {
        // The push payload and its id are passed on unchanged.
        mNotificationHandler.processPushNotification(aps, id);
    }

    @UiThread
    @Override
    public void onPushTestScheduled(@Nullable String opaque, @NonNull PushTestScheduleResult result) {
        // Any result other than Success shows the failure toast, with the result as the format
        // argument.
        if (result == PushTestScheduleResult.Success) {
            AndroidUtil.toast(true, R.string.push_test_scheduled);
        } else {
            AndroidUtil.toast(true, R.string.push_test_failed, result);
        }
    }

    @UiThread
    @Override
    public void onPushTestArrived(@Nullable String opaque) {
        // A visible notification shows that the push has come all the way through, and the toast
        // reports the test outcome as well.
        mNotificationHandler.showPushNotification(getString(R.string.push_test_arrived));
        // Toast confirms test result
        AndroidUtil.toast(true, R.string.push_test_working);
    }

    @UiThread
    @Override
    public void onVoicemail(@Nullable String account, @Nullable Voicemail.Record mailbox) {
        // One file for all accounts, keyed by account id; a missing key reads as 0.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCE_NEW_VOICEMAIL_COUNT, MODE_PRIVATE);
        int lastReportedNewMessages = prefs.getInt(account, 0);
        // A null mailbox counts as zero new messages.
        final int messages = mailbox == null ? 0 : mailbox.newMessages;
        // Example: stored 2 and reported 2 returns here; reported 3 shows a notification and
        // stores 3; a null mailbox after a stored 2 gives 0, which differs, so the handler is
        // called with a null mailbox.
        if (lastReportedNewMessages == messages)
            return;

        // Without an account id there is nothing to tie a notification to, so nothing is shown or
        // stored.
        if (account == null)
            return;

        AccountXml accountXml = Instance.Registration.getAccount(account);
        // For an unknown account nothing is stored, so the next callback compares against the old
        // value again.
        if (accountXml == null) {
            return;
        } else {
            mNotificationHandler.showVoicemailNotification(accountXml, mailbox);
            // The count is saved only after the notification is shown; apply writes it
            // asynchronously.
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt(account, messages);
            edit.apply();
        }
    }

    public void cancelMessageNotification() {
        // Cancels both message notification ids, the persistent one and the auto-hiding one.
        mNotificationHandler.cancelNotification(NotificationHandler.ID_MESSAGE);
        mNotificationHandler.cancelNotification(NotificationHandler.ID_MESSAGE_AUTOHIDE);
    }

    public void cancelCallNotification() {
        // Clears only the call-in-progress notification; missed-call and message notifications
        // stay.
        mNotificationHandler.cancelNotification(NotificationHandler.ID_CALL_IN_PROGRESS);
    }

    public void cancelMissedCallNotification() {
        mNotificationHandler.cancelNotification(NotificationHandler.ID_MISSED_CALL);
    }

    public void cancelRunningNotifications() {
        mNotificationHandler.cancelRunningNotifications();
    }

    @UiThread
    @Override
    public void onNewCall(@NonNull CallEvent aCall) {
        // The call's transient "notifyUser" value, with true passed to Types.toBool as the
        // fallback, can suppress the call screen; false skips the version rule entirely.
        if (Types.toBool(aCall.transients.get("notifyUser"), true)) {
            // The version rule is chosen once, when the class loads, from the SDK level.
            API.onNewCall(this, aCall);
        }
    }

    @UiThread
    @Override
    public void onRegistrationStateChanged(@Nullable String account, @NonNull RegistrationState state) {
        // The account and state arguments are ignored; the status is rebuilt from the default
        // account.
        updateStatusNotification();
    }

    /**
     * Show status of the given account in notification bar
     *
     * @param account   account id
     * @param stateCode sip registration state
     */
    @UiThread
    public void showAccountStatusNotification(String account, RegistrationState stateCode) {
        AccountXml accountXml = Instance.Registration.getAccount(account);
        // An unknown account leaves the current status notification unchanged.
        if (accountXml == null) {
            return;
        }
        String title = "";
        // For the None state the title stays empty, so only the state label is shown; otherwise
        // the account "title" is combined with the state through status_format, unless that title
        // is empty too.
        if (stateCode != RegistrationState.None) {
            title = accountXml.getString("title");
        }
        String state = Utils.getRegistrationStateLabel(accountXml, stateCode);

        // Here the last argument comes from Util.isAnyAccountIcmStandard, whereas the generic path
        // in updateStatusNotification passes false.
        Notification status = NotificationHandler.createStatusNotification(this,
                TextUtils.isEmpty(title) ? state : AndroidUtil.getString(R.string.status_format, title, state),
                Utils.getRegistrationStateIcon(stateCode),
                NotificationCompat.PRIORITY_LOW,
                Util.isAnyAccountIcmStandard());

        // The Notification is built on the calling thread, and only the update is posted.
        AndroidUtil.handler.post(() -> Instance.Notifications.update(status));
    }

    @UiThread
    @Override
    public void onCallStateChanged(@NonNull CallEvent aCall, @NonNull Call.State aState) {
        // Raising missedCount fires onKeyChanged, which is registered for that key, and
        // onKeyChanged shows the missed-call notification.
        if (aState == Call.State.IncomingMissed) {
            SoftphoneGuiContext guiContext = SoftphoneGuiContext.instance();
            guiContext.missedCount.set(guiContext.missedCount.get() + 1);
        }
        // The handler sees every state change before any cleanup below.
        mNotificationHandler.doNotification(aCall, aState);

        // Busy, Terminated, IncomingMissed and IncomingRejected may be written to native history.
        // All of them except Busy then fall through to the closing steps, while IncomingForwarded
        // and IncomingAnsweredElsewhere are closed without a history entry.
        switch (aState) {
            case Busy:
            case Terminated:
            case IncomingMissed:
            case IncomingRejected:
                if (SoftphoneGuiContext.instance().writeToNativeHistory.get()) {
                    writeToNativeHistory(aCall);
                }
                // Busy calls are not closed here
                if (aState == Call.State.Busy) break;
            case IncomingForwarded:
            case IncomingAnsweredElsewhere:
                // Once the call is closed, the repository is refreshed, the video service is
                // stopped and the current call event is reset to CallUtil.sSelectedEvent, in that
                // order.
                Instance.Calls.close(aCall);

                CallUtil.onRespositoryChanged();
                stopService(new Intent(this, VideoService.class));
                setCurrentCallEvent(CallUtil.sSelectedEvent);
                break;
            default:
                break;
        }

    }

    @UiThread
    public void showCallOnHoldNotification() {
        // Posted so the hold notification is shown after the current UI work finishes.
        AndroidUtil.handler.post(() -> {
            mNotificationHandler.showCallOnHoldNotification();
        });
    }

    @UiThread
    @Override
    @CallSuper
    public void onTerminated() {
        // Running notifications are cleared when the library terminates, so none outlive it.
        mNotificationHandler.cancelRunningNotifications();
    }

    @Override
    public void checkAccounts() {
        Instance.Registration.getAccountCount();
        // The status notification is rebuilt after accounts are checked.
        updateStatusNotification();
    }

    /**
     * Override for alternative main activity class
     *
     * @return main home activity
     */
    @NonNull
    protected Class<? extends Activity> getMainActivityClass() {
        // Main application's main activity
        return HomeActivity.class;
    }

    /**
     * Lets only one certificate dialog be open at a time; failures reported while it is open, even
     * for other hosts, are dropped.
     */
    private boolean mCertificateAlertShown = false;

    @UiThread
    @Override
    public void onCertificateVerificationFailed(@NonNull String host, @NonNull X509Certificate[] chain, @NonNull String certificateName) {
        Context c = AndroidUtil.getContext();
        // When the current context is not an Activity, the failure is ignored with no dialog and
        // no record, so a later failure can still prompt.
        if (!mCertificateAlertShown && c instanceof Activity) {
            mCertificateAlertShown = true;
            AlertDialog d = new AlertDialog.Builder(c)
                    .setTitle(R.string.certificate_invalid_title)
                    .setMessage(AndroidUtil.getString(R.string.certificate_invalid, host))
                    .setNegativeButton(R.string.certificate_invalid_abort, (DialogInterface dialog, int which) -> {
                        // Refuse
                        mCertificateAlertShown = false;
                    })
                    .setPositiveButton(R.string.certificate_invalid_trust, (DialogInterface dialog, int which) -> {
                        // Accept
                        Instance.Network.Certificates.addException(host, certificateName);
                        // Accepting records an exception for this host and certificate name. Both
                        // buttons and a cancel clear the flag so a later failure can show a new
                        // dialog.
                        mCertificateAlertShown = false;
                    })
                    // Back or a tap outside refuses too.
                    .setOnCancelListener(dialog -> mCertificateAlertShown = false)
                    .create();
            // The show listener is attached before show so it sees the dialog appear.
            ViewUtil.setDialogShowListener(d);
            d.show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the app's chosen locale over the new configuration.
        LocaleUtil.apply(LocaleUtil.get());
        // Validators are reloaded only once preferences exist, the same check isProvisioned makes.
        if (Instance.preferences != null)
            Instance.Registration.loadValidatorsForAllAccounts();
    }

    /**
     * Convert file path to content Uri
     *
     * @param file uri to be converted
     * @return content Uri
     */
    @UiThread
    @NonNull
    public static Uri getContentUri(@NonNull File file) {
        // FileProvider throws IllegalArgumentException if no provider with this authority
        // (application id plus ".files") covers the file.
        return FileProvider.getUriForFile(AndroidUtil.getContext(), AndroidUtil.getApplicationId() + ".files", file);
    }

    /**
     * Should app icon be shown in notification bar?
     *
     * @return whether the persistent app notification is on
     */
    private boolean isAppNotificationOn() {

        // True only when incoming calls are allowed and either some account keeps the device awake
        // or the persistent notification setting is on.
        return Util.isIncomingCallsAllowed() && (Util.isAnyAccountKeepAwake() || SoftphoneGuiContext.instance().usePersistentNotification.get());
    }

    /**
     * Update persistent app icon and tracked status when watched settings change
     *
     * @param key of the Gui setting item to be changed
     */
    @UiThread
    @Override
    public void onKeyChanged(@NonNull Preferences.Key<?> key) {
        SoftphoneGuiContext guiContext = SoftphoneGuiContext.instance();
        // A change to the persistent notification or incoming calls mode refreshes the status
        // through the default account; with no default account nothing happens.
        if (key.equals(guiContext.usePersistentNotification) || key.equals(guiContext.incomingCallsMode)) {
            String account = Instance.Registration.getDefaultAccountId();
            if (account != null) {
                onRegistrationStateChanged(account, Instance.Registration.getRegistrationState(account));
            }
        } else if (key.equals(guiContext.missedCount)) {
            // Posted, so the missed-call notification is shown after the counter change finishes.
            AndroidUtil.handler.post(() -> mNotificationHandler.showMissedCallNotification(this));
        } else if (key.equals(guiContext.catchNewNativeOutgoingCall)
                || key.equals(guiContext.catchNewNativeOutgoingCallAction)) {
            // Either outgoing call setting re-checks the outgoing call handling so the two stay
            // consistent.
            SoftphoneGuiContext.instance().ensureOutgoingCallHandlingInValidState(true);
        }
    }

    @Override
    protected void onContextCreated() {
        SoftphoneGuiContext guiContext = SoftphoneGuiContext.instance();
        // Only these five keys reach onKeyChanged; any other setting change is not delivered here.
        guiContext.register(this,
                guiContext.usePersistentNotification,
                guiContext.incomingCallsMode,
                guiContext.missedCount,
                guiContext.catchNewNativeOutgoingCall,
                guiContext.catchNewNativeOutgoingCallAction);
        // the provisioning may have set them before the listener was registered
        guiContext.ensureOutgoingCallHandlingInValidState(true);
    }

    /**
     * Display ended call to native history
     *
     * @param callEvent last state call
     */
    public void writeToNativeHistory(@NonNull CallEvent callEvent) {
        // Without WRITE_CALL_LOG permission the call is left out of native history without any
        // error.
        if (!AndroidUtil.checkPermission(Manifest.permission.WRITE_CALL_LOG)) return;

        ContentValues values = new ContentValues();
        RemoteUser ru = callEvent.getRemoteUser();
        values.put(CallLog.Calls.CACHED_NAME, ru.getDisplayName());
        values.put(CallLog.Calls.DATE, callEvent.getTimestamp().toMilliseconds());
        values.put(CallLog.Calls.DURATION, callEvent.getDuration());
        // NEW set to 0 marks the entry as already seen in the native call log.
        values.put(CallLog.Calls.NEW, 0);
        // The transport URI, not a plain phone number, is stored as the number.
        values.put(CallLog.Calls.NUMBER, ru.getTransportUri());

        // Set integer call type based on direction, result
        int result = callEvent.getResult();
        // An incoming call is stored as incoming, or as missed when it was missed. An outgoing
        // call is stored as outgoing. Any other direction is inserted with no TYPE.
        switch (callEvent.getDirection()) {
            case CallEvent.DIRECTION_INCOMING:
                if (result == CallEvent.Result.Missed) {
                    values.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
                } else {
                    values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
                }
                break;
            case CallEvent.DIRECTION_OUTGOING:
                values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
                break;
        }
        // The insert uses the current context's ContentResolver, and its returned Uri is not used.
        AndroidUtil.getContext().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    public boolean isProvisioned() {
        // True only when preferences are loaded and the library is not shutting down.
        return Instance.preferences != null && !Instance.State.isTerminating();
    }

    @UiThread
    public void updateStatusNotification() {
        // This icon is used for every status notification built in this method; the account branch
        // returns before reaching it.
        int iconResId = R.drawable.account_status_none;
        final String title;
        if (Instance.preferences == null) {
            title = AndroidUtil.getString(R.string.app_ready);
        } else if (Instance.State.isTerminating()) {
            title = AndroidUtil.getString(R.string.exiting);
        } else {
            int accountCount = Instance.Registration.getAccountCount();
            int[] enabledAccountsIndexes = Instance.Registration.getEnabledAccountIndexes();
            // The checks run in order: no preferences gives app_ready, terminating gives exiting,
            // and no accounts gives no_account.
            if (accountCount == 0) {
                title = AndroidUtil.getString(R.string.registration_state_no_account);
            } else if (!Util.isIncomingCallsAllowed() && enabledAccountsIndexes.length > 0 || enabledAccountsIndexes.length == 0) {
                title = AndroidUtil.getString(R.string.app_ready);
            } else {
                String defaultAccountId = Instance.Registration.getDefaultAccountId();
                if (defaultAccountId == null) {
                    // With no default account a failure is logged and the existing notification
                    // stays unchanged.
                    LOG.fail("No default account?");
                    return;
                }
                showAccountStatusNotification(defaultAccountId,
                        Instance.Registration.getRegistrationState(Instance.Registration.getAccountIndex(defaultAccountId)));
                return;
            }
        }

        final Notification n = NotificationHandler.createStatusNotification(this, title, iconResId, NotificationCompat.PRIORITY_LOW, false);
        // As in showAccountStatusNotification, only the update is posted and the Notification is
        // built here.
        AndroidUtil.handler.post(() -> Instance.Notifications.update(n));
    }

    /**
     * Migrates quick dial entries.
     */
    @UiThread
    @Override
    public void migrateQuickDial() {
        QuickDialUtil.migrate();
    }

    @Override
    protected void dialGsm(String number) {
        // The flag is set before super.dialGsm places the call, so OutgoingCallReceiver skips this
        // app's own GSM dial.
        OutgoingCallReceiver.ignoreNextCall();
        super.dialGsm(number);
    }

    protected boolean isContactsSyncingSupported() {
        final String id = AndroidUtil.getApplicationId();
        // Both the account type and the profile mime type must contain the application id.
        return getString(R.string.softphone_account_type).contains(id)
                && getString(R.string.softphone_profile_mime_type).contains(id);
    }

    @UiThread
    @Nullable
    @Override
    protected String getContactRingtone(CallEvent event) {
        RemoteUser ru = event.getRemoteUser();
        // A ringtone is looked up only when the remote user has a non-empty contact id; every
        // other case returns null.
        if (ru != null) {
            ContactId contactId = ru.getContactId();
            if (contactId != null && !TextUtils.isEmpty(contactId.id)) {
                Contact contact = new Contact(Instance.Contacts.get(contactId));
                return contact.getRingtone();
            }
        }
        return null;
    }

    private void registerExitServiceStartCallback() {
        // Removing any earlier callback first keeps at most one registered.
        unregisterExitServiceStartCallback();

        mExitServiceStartCb = new ActivityLifecycleCallbacks() {
            // Keeps a second delayed check from being scheduled while one is still pending.
            boolean tryingToStart;

            @Override
            public void onActivityResumed(android.app.Activity activity) {
                if(tryingToStart)
                    return;

                // After a 100 ms delay from the resume, the service is started if the process is
                // in the foreground and the callback then unregisters. Otherwise the flag clears,
                // so the next resume tries again.
                AndroidUtil.handler.postDelayed(() -> {
                    if(maybeStartExitService()) {
                        unregisterExitServiceStartCallback();
                    }
                    tryingToStart = false;
                }, 100L);

                tryingToStart = true;
            }

            // The other lifecycle events play no part in starting the service.
            @Override public void onActivityCreated(android.app.Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityStarted(android.app.Activity activity) {}
            @Override public void onActivityPaused(android.app.Activity activity) {}
            @Override public void onActivityStopped(android.app.Activity activity) {}
            @Override public void onActivitySaveInstanceState(android.app.Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(android.app.Activity activity) {}
        };
        registerActivityLifecycleCallbacks(mExitServiceStartCb);
    }

    private boolean maybeStartExitService() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        // Fills info with this process's current importance.
        ActivityManager.getMyMemoryState(info);
        // On API 26 and later, startService throws IllegalStateException from the background, so
        // only IMPORTANCE_FOREGROUND proceeds.
        if(info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            return false;
        }

        startService(new Intent(this, ExitService.class));
        return true;
    }

    private void unregisterExitServiceStartCallback() {
        if(mExitServiceStartCb != null) {
            unregisterActivityLifecycleCallbacks(mExitServiceStartCb);
        }
    }

    public boolean isTestBuild() {
        // Fixed here; the class is abstract, so a subclass can override this.
        return false;
    }

    public boolean isTestProvisioning() {
        // Fixed here, like isTestBuild.
        return false;
    }

    @Override
    public boolean isZrtpEnabled() {
        // ZRTP is reported as enabled unconditionally here.
        return true;
    }

}
