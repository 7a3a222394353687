/*
 * Posts, updates and cancels the softphone's Android notifications for calls, text messages,
 * missed calls, voicemail, push alerts and a held call, and builds a standalone status
 * notification. Each entry point picks a title, body, icons, buttons, channel and a fixed id, then
 * funnels into the long showNotification overload, which assembles a NotificationCompat builder
 * and posts it under that id, so a later post with the same id replaces the earlier one. Message
 * notifications depend on shared fields: getUnreadMessagesCount must refill the unread list,
 * conversation count and single-conversation flag before the message builder reads them. When a
 * call ends, the handler reposts a notification for any other call still live.
 */
package cz.dorvezo.softphone.app;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamFetchResult;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.CallUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.ContactDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.Units;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each ID_ constant names one notification slot, with kinds spaced by hundreds (messages, missed
 * calls, live calls, voicemail, push); posting again under an id replaces what that slot shows.
 */
public class NotificationHandler {
    public static final int ID_MESSAGE = 100;

    /**
     * Channel ids used on Android O and later; reviewNotificationChannels keeps these plus the
     * library's CHANNEL_ID and the system miscellaneous channel, and deletes any other.
     */
    private static final String CHANNEL_MESSAGE = "message";
    private static final String CHANNEL_CALL = "call";
    private static final String CHANNEL_CALL_INCOMING = "call_incoming";
    private static final String CHANNEL_VOICEMAIL = "voicemail";
    private static final String CHANNEL_PUSH = "push";

    /**
     * Slot used while the matching conversation is already open on screen; that notification is
     * cancelled 1500 ms after posting and carries no action buttons.
     */
    public static final int ID_MESSAGE_AUTOHIDE = 101;

    public static final int ID_MISSED_CALL = 200;

    /**
     * Outgoing and established calls share this slot; cancelRunningNotifications clears only this
     * one.
     */
    public static final int ID_CALL_IN_PROGRESS = 300;
    public static final int ID_CALL_PUT_ON_HOLD = 301;
    public static final int ID_CALL_INCOMING = 302;
    public static final int ID_CALL_INCOMING_ANSWERED_ELSEWHERE = 303;

    public static final int ID_VOICEMAIL = 400;

    public static final int ID_PUSH = 500;

    private static final Log LOG = new Log(NotificationHandler.class);
    /**
     * Raw resource URI inside this app's package, built once when the class loads; passing it as
     * the sound makes showNotification drop the default-sound flag and the vibration pattern.
     */
    private static final Uri DUMMY_SOUND = Uri.parse(String.format(Locale.ROOT, "android.resource://%s/raw/empty",
            AndroidUtil.getContext().getPackageName()));
    /**
     * Upper bound on fetched missed calls and on inbox lines; with more missed calls than this,
     * the missed-call notification shows only its title.
     */
    public static final int MAX_NOTIFICATION_LINES = 5;
    /**
     * Sentinel for the number argument of showNotification meaning no badge count is set.
     */
    public static final int NO_COUNT = -1;

    /**
     * Set by getUnreadMessagesCount: stays true unless an unread message came from a remote URI
     * other than the reference one, and decides between a reply button and a view button.
     */
    private boolean isOnlyOneConversationUnread;
    /**
     * Number of streams holding at least one unread incoming message, recomputed by
     * getUnreadMessagesCount; above one, the message notification switches to a summary title and
     * body.
     */
    private int mConversationCount;

    /**
     * Every unread incoming message across all streams, rebuilt on each getUnreadMessagesCount
     * call; it feeds the inbox lines, the mark-as-read stream keys and the badge number.
     */
    @NonNull
    private final List<MessageEvent> mUnreadMessageList = new ArrayList<>();
    @NonNull
    private final NotificationManager mManager;

    /**
     * Gets the system notification manager and clears every notification this app has posted, so
     * nothing posted before the handler existed stays visible; channel cleanup runs only where
     * channels exist, on Android O and later.
     */
    public NotificationHandler() {
        mManager = AndroidUtil.getSystemService(Context.NOTIFICATION_SERVICE);
        mManager.cancelAll();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            reviewNotificationChannels();
        }
    }

    /**
     * Registers one channel with the given flags. Android accepts a create call for an id that
     * already exists, but keeps that channel's importance, lights and vibration as they are, so
     * changed arguments take effect only for a channel that does not exist yet.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(String channelId, String channelName, int importance,
                                           boolean enableLights, boolean enableVibration, boolean showBadge, boolean enableSound) {
        final NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.enableLights(enableLights);
        channel.enableVibration(enableVibration);
        // Channels get a default sound, so a channel that should be silent has to clear it
        // explicitly with a null URI.
        if (!enableSound) {
            channel.setSound(null, null);
        }
        channel.setShowBadge(showBadge);
        mManager.createNotificationChannel(channel);
    }

    /**
     * Deletes every channel whose id is neither in the list below nor the system miscellaneous
     * channel, then creates the five app channels. The library's CHANNEL_ID is kept but not
     * created here; createStatusNotification builds notifications for it.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void reviewNotificationChannels() {
        final List<String> defaultChannels = Arrays.asList(
                Instance.Notifications.CHANNEL_ID,
                CHANNEL_MESSAGE,
                CHANNEL_CALL,
                CHANNEL_CALL_INCOMING,
                CHANNEL_VOICEMAIL,
                CHANNEL_PUSH);
        final List<NotificationChannel> notificationChannels = mManager.getNotificationChannels();
        for (NotificationChannel channel : notificationChannels) {
            // Remove channels that are neither the system default nor one of ours
            if (!"miscellaneous".equals(channel.getId()) && !defaultChannels.contains(channel.getId())) {
                mManager.deleteNotificationChannel(channel.getId());
            }
        }
        // @formatter:off
        createNotificationChannel(CHANNEL_MESSAGE,          AndroidUtil.getString(R.string.channel_messages), NotificationManager.IMPORTANCE_DEFAULT, true,  true,  true,  true);
        // Ongoing-call channel: default importance with no lights, vibration, badge or sound.
        createNotificationChannel(CHANNEL_CALL,             AndroidUtil.getString(R.string.channel_calls),    NotificationManager.IMPORTANCE_DEFAULT, false, false, false, false);
        // Incoming calls get high importance, which allows heads-up display, but still no sound,
        // lights or vibration from the channel.
        createNotificationChannel(CHANNEL_CALL_INCOMING,    AndroidUtil.getString(R.string.channel_calls_incoming), NotificationManager.IMPORTANCE_HIGH, false, false, false, false);
        createNotificationChannel(CHANNEL_PUSH,             AndroidUtil.getString(R.string.channel_push),     NotificationManager.IMPORTANCE_DEFAULT, true,  true,  true,  true);
        createNotificationChannel(CHANNEL_VOICEMAIL,        AndroidUtil.getString(R.string.channel_voicemails), NotificationManager.IMPORTANCE_DEFAULT, true,  true,  true,  true);
        // @formatter:on
    }

    /**
     * Dispatches by event type; events that are neither calls nor messages are ignored.
     */
    public void doNotification(@NonNull Event event, @Nullable Call.State state) {
        if (event instanceof CallEvent) {
            doNotification((CallEvent) event, state);
            return;
        }
        if (event instanceof MessageEvent) {
            doNotification((MessageEvent) event);
        }
    }

    /**
     * Entry point for a newly arrived message. The unread scan runs first because it also
     * refreshes the shared list, conversation count and single-conversation flag that the builder
     * reads. When the newest MessageDetailActivity is active and shows this same stream, the
     * notification goes to the autohide slot and is cancelled 1500 ms later through
     * AndroidUtil.handler; otherwise the regular path applies its unread-count and do-not-disturb
     * checks.
     */
    public void doNotification(@NonNull MessageEvent event) {
        // Skip if message read elsewhere
        if (Types.toBool(event.transients.get("readElsewhere"), false)) return;

        // The first stream party's URI seeds the single-conversation check: any unread message
        // from another URI clears the flag.
        int unreadMsgCount = getUnreadMessagesCount(event.getStream().getStreamParty(0).getCurrentTransportUri());

        final Activity lastActivity = Activity.getLast(MessageDetailActivity.class);
        if (lastActivity != null && lastActivity.getState() == Instance.State.Active) {
            MessageDetailActivity msgActivity = (MessageDetailActivity) lastActivity;
            if (msgActivity.getEventStream() != null && msgActivity.getEventStream().key.equals(event.getStream().key)) {
                doNotification(event, unreadMsgCount, ID_MESSAGE_AUTOHIDE);
                AndroidUtil.handler.postDelayed(() -> mManager.cancel(ID_MESSAGE_AUTOHIDE), 1500L);
                return;
            }
        }

        doNotification(event, unreadMsgCount);
    }

    /**
     * Maps a call's state to a notification. Trying, IncomingRinging and Established set notify
     * and reach one post at the end; the missed, ended and answered-elsewhere states cancel the
     * three live call slots and return, and any other state posts nothing. Every call notification
     * posted here is ongoing, so the user cannot swipe it away.
     */
    public void doNotification(@NonNull CallEvent ev, @NonNull Call.State state) {
        final Context ctx = AndroidUtil.getContext();

        String title = ctx.getString(R.string.app_name);
        int smallIcon = R.drawable.ic_notification_call;

        Bitmap largeIcon = AndroidUtil.getBitmap(R.drawable.icon_notification);
        StreamParty remoteUser = ev.getRemoteUser().toStreamParty();

        String nameOrUri = remoteUser.getCurrentTransportUri();

        String body = null;
        String ticker = null;

        boolean notify = false;
        boolean autoCancel = false;
        // Default slot for outgoing and established calls; only the ringing case moves to
        // ID_CALL_INCOMING.
        int id = ID_CALL_IN_PROGRESS;

        String category = null;
        String channelId = CHANNEL_CALL;
        PendingIntent fullScreenPendingIntent = null;
        ArrayList<NotificationCompat.Action> buttons = null;
        int priority = NotificationCompat.PRIORITY_DEFAULT;

        // Only the ringing case fills this; it becomes the extras of the content intent that opens
        // CallActivity.
        final Bundle extras = new Bundle();

        // A non-empty called label is appended to the body through the bullet format; otherwise
        // the account name is appended only when Utils.showAccountTitle() is true. The same rule
        // repeats in each posting case.
        String calledLabel = ev.getAttribute(CallUtil.CALLED_LABEL);

        switch (state) {
            case Trying:
                notify = true;

                body = ctx.getString(R.string.notification_call_outgoing);

                if (!TextUtils.isEmpty(calledLabel)) {
                    body = AndroidUtil.getString(R.string.notification_bullet, body, calledLabel);
                }
                else if (Utils.showAccountTitle()) {
                    body = AndroidUtil.getString(R.string.notification_bullet, body, ev.getAccountName());
                }

                ticker = body;

                title = getCallNotificationTitle(ev);
                // Outgoing calls offer only hang-up, whose label switches to hang-up-all when more
                // than one conference exists.
                buttons = new ArrayList<>();
                buttons.add(createHangupAction(ctx, ev.getEventId()));
                break;

            case IncomingRinging:
                notify = true;

                body = AndroidUtil.getString(Instance.Calls.offersIncomingVideo(ev)
                        ? R.string.notification_call_incoming_video
                        : R.string.notification_call_incoming);

                if (!TextUtils.isEmpty(calledLabel)) {
                    body = AndroidUtil.getString(R.string.notification_bullet, body, calledLabel);
                }
                else if (Utils.showAccountTitle()) {
                    body = AndroidUtil.getString(R.string.notification_bullet, body, ev.getAccountName());
                }

                ticker = body;

                title = getCallNotificationTitle(ev);

                // When this GUI setting is true, the ringing notification also gets a full-screen
                // intent and moves to the high-importance incoming channel; otherwise it stays on
                // the plain call channel.
                boolean asNotification = SoftphoneGuiContext.instance().incomingCallAsNotification.get();

                priority = NotificationCompat.PRIORITY_HIGH;
                buttons = new ArrayList<>();
                autoCancel = true;
                id = ID_CALL_INCOMING;
                category = NotificationCompat.CATEGORY_CALL;

                long eventId = ev.getEventId();
                extras.putLong("eventId", eventId);
                // For a known contact the display name replaces the URI, and that name is what the
                // posting step passes to the contact bitmap.
                if (remoteUser.contactId != null) {
                    largeIcon = ContactDrawable.getNotificationBitmap(remoteUser.contactId, remoteUser.displayName, remoteUser.getCurrentTransportUri(), Units.dp(40.0F));
                    nameOrUri = remoteUser.displayName;
                }

                // A video offer gets two answer buttons, with and without video; like the plain
                // answer, each is a broadcast to NotificationBroadcastReceiver carrying the event
                // id. The answer-without-video button uses the same action string as the plain
                // answer button.
                if (Instance.Calls.offersIncomingVideo(ev)) {
                    buttons.add(createAnswerVideoAction(ctx, eventId));
                    buttons.add(createAnswerNoVideoAction(ctx, eventId));
                } else {
                    buttons.add(createAnswerAction(ctx, eventId));
                }
                buttons.add(createDismissAction(ctx, eventId));
                if (asNotification) {
                    Intent intent = new Intent(ctx, CallActivity.class);
                    final Bundle bundle = new Bundle();
                    bundle.putLong(CallActivity.EXTRA_EVENT_ID, eventId);
                    intent.putExtras(bundle);

                    // FLAG_CANCEL_CURRENT with request code 0 discards any earlier matching
                    // PendingIntent for CallActivity, so a full-screen intent from a previous
                    // ringing call is not reused with its old event id.
                    fullScreenPendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    channelId = CHANNEL_CALL_INCOMING;
                }

                break;

            // Missed: refresh the missed-call summary, clear every live call slot, then re-show
            // whichever other call is still active.
            case IncomingMissed:
                showMissedCallNotification(ctx);
                cancelNotification(ID_CALL_INCOMING_ANSWERED_ELSEWHERE);
                cancelNotification(ID_CALL_IN_PROGRESS);
                cancelNotification(ID_CALL_INCOMING);
                tryNotifyOtherCall();
                return;

            // Ended in any of these ways: clear the three live call slots and let
            // tryNotifyOtherCall repost a notification for a remaining call, if there is one.
            case IncomingRejected:
            case Terminated:
            case Error:
            case Busy:
            case Unauthorized:
            case IncomingForwarded:
                cancelNotification(ID_CALL_INCOMING_ANSWERED_ELSEWHERE);
                cancelNotification(ID_CALL_IN_PROGRESS);
                cancelNotification(ID_CALL_INCOMING);
                tryNotifyOtherCall();
                return;

            // Clears the live slots and shows the answered-elsewhere notice instead; unlike the
            // other end states it does not look for another active call.
            case IncomingAnsweredElsewhere:
                cancelNotification(ID_CALL_INCOMING_ANSWERED_ELSEWHERE);
                cancelNotification(ID_CALL_IN_PROGRESS);
                cancelNotification(ID_CALL_INCOMING);
                showCallAnsweredElseWhereNotification(ev);
                return;

            case Established:
                notify = true;

                body = ctx.getString(R.string.notification_call_progress);

                if (!TextUtils.isEmpty(calledLabel)) {
                    body = AndroidUtil.getString(R.string.notification_bullet, body, calledLabel);
                }
                else if (Utils.showAccountTitle()) {
                    body = AndroidUtil.getString(R.string.notification_bullet, body, ev.getAccountName());
                }

                ticker = body;

                title = getCallNotificationTitle(ev);

                buttons = new ArrayList<>();
                // Once established, the ringing notification is removed and the call shows in the
                // in-progress slot with a hang-up button.
                cancelNotification(ID_CALL_INCOMING);
                buttons.add(createHangupAction(ctx, ev.getEventId()));
                autoCancel = true;
                break;

            default:
                break;
        }

        // Only Trying, IncomingRinging and Established get here with notify set. The content
        // intent opens CallActivity; for a ringing call its extras carry the event id.
        if (notify) {
            largeIcon = ContactDrawable.getNotificationBitmap(remoteUser.contactId, nameOrUri, remoteUser.getCurrentTransportUri(), Units.dp(40.0F));
            Intent intent = new Intent(ctx, CallActivity.class)
                    .setAction(Intent.ACTION_MAIN)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtras(extras);
            showNotification(intent, title, body, ticker, null, buttons, 0, null,
                    id, largeIcon, smallIcon, true, autoCancel, priority, fullScreenPendingIntent, category, channelId, NO_COUNT);
        }
    }

    /**
     * Looks only at the first call of each conference and skips empty and ended ones. Ringing
     * calls are reposted during the loop. Afterwards an outgoing call wins over an established
     * one, because both share the in-progress id and only one can show.
     */
    private void tryNotifyOtherCall() {
        // Runs only while some call is in a non-terminal state.
        if (Instance.Calls.getNonTerminalCount() > 0) {
            CallEvent ringingCall = null;
            CallEvent progressCall = null;
            CallEvent outgoingCall = null;

            for (String id : Instance.Calls.Conferences.list()) {
                CallEvent[] calls = Instance.Calls.Conferences.getCalls(id);
                if (calls.length == 0) {
                    continue;
                }

                Call.State state = Instance.Calls.getState(calls[0]);
                if (state.isTerminal()) {
                    continue;
                }

                // Each ringing conference is reposted at once under ID_CALL_INCOMING, so with two
                // ringing conferences the one later in the list stays visible. The nested call
                // cannot come back here, because only end states call tryNotifyOtherCall.
                if (state == Call.State.IncomingRinging) {
                    ringingCall = calls[0];
                    doNotification(ringingCall, state);
                }
                else if (state == Call.State.Established) {
                    progressCall = calls[0];
                }
                else if (state == Call.State.Trying) {
                    outgoingCall = calls[0];
                }
            }

            if (outgoingCall != null) {
                doNotification(outgoingCall, Call.State.Trying);
            }
            else if (progressCall != null) {
                doNotification(progressCall, Call.State.Established);
            }
        }
    }

    /**
     * Rebuilds the missed-call summary from the counter in SoftphoneGuiContext. A zero count
     * cancels the notification; a positive count with no missed events found returns without
     * posting or cancelling. One missed call shows its address, contact photo and label; two to
     * MAX_NOTIFICATION_LINES calls get one inbox line each; more calls drop the body. For example,
     * a count of 7 fetches 5 events but shows only the plural title, while the badge number is
     * still 7.
     */
    public void showMissedCallNotification(Context context) {
        int missedCallCount = SoftphoneGuiContext.instance().missedCount.get();
        if (missedCallCount > 0) {
            CallEventQuery query = new CallEventQuery();
            query.streamKey = StreamQuery.legacyCallHistoryStreamKey();
            query.resultMask = CallEvent.Result.Missed;

            EventPaging paging = new EventPaging();
            // The fetch never asks for more than five events, the most lines that get rendered.
            paging.limit = Math.min(missedCallCount, MAX_NOTIFICATION_LINES);

            EventFetchResult result = Instance.Events.fetch(query, paging);
            if (result.events.length == 0) {
                return;
            }

            String title = AndroidUtil.getString(R.plurals.lbl_missed_calls, missedCallCount);
            // Below API 24 the app name is joined to the title through the bullet format, as in
            // the call titles.
            if (Build.VERSION.SDK_INT < 24) {
                title = AndroidUtil.getString(R.string.notification_bullet, title,
                        AndroidUtil.getString(R.string.app_name));
            }

            String body;
            if (missedCallCount > 1) {
                body = AndroidUtil.getString(R.plurals.lbl_missed_calls, missedCallCount);
            }
            else {
                body = MessageUtil.getEventAddress(result.events[0]);
            }
            // The ticker always names the first fetched event, even when several calls are
            // summarised.
            String ticker = context.getString(R.string.lbl_missed_call_msg, MessageUtil.getEventAddress(result.events[0]));
            Bitmap largeIcon = null;
            NotificationCompat.InboxStyle inboxStyle = null;
            String calledLabel;

            // Single missed call: the contact photo drawn over the app icon when the caller is a
            // contact, plus the called label or account name appended to the body.
            if (missedCallCount == 1) {
                ContactId contactId = result.events[0].getRemoteUser(0).getContactId();
                if (contactId != null) {
                    Bitmap icon = AndroidUtil.getBitmap(R.drawable.icon_notification);
                    largeIcon = DrawableUtil.getContactPhoto(icon, contactId);
                }

                calledLabel = result.events[0].getAttribute(CallUtil.CALLED_LABEL);
                if (!TextUtils.isEmpty(calledLabel)) {
                    body = AndroidUtil.getString(R.string.notification_bullet, body, calledLabel);
                }
                else if (Utils.showAccountTitle()) {
                    body = AndroidUtil.getString(R.string.notification_bullet, body, result.events[0].getAccountName());
                }
            }
            else if (missedCallCount <= MAX_NOTIFICATION_LINES) {
                inboxStyle = new NotificationCompat.InboxStyle();
                for (Event item : result.events) {
                    calledLabel = item.getAttribute(CallUtil.CALLED_LABEL);
                    if (!TextUtils.isEmpty(calledLabel)) {
                        inboxStyle.addLine(AndroidUtil.getString(R.string.notification_bullet, MessageUtil.getEventAddress(item), calledLabel));
                    }
                    else if (Utils.showAccountTitle()) {
                        inboxStyle.addLine(AndroidUtil.getString(R.string.notification_bullet, MessageUtil.getEventAddress(item), item.getAccountName()));
                    }
                    else {
                        inboxStyle.addLine(MessageUtil.getEventAddress(item));
                    }
                }
            }
            else {
                body = null;
            }

            Intent intent = new Intent(context, HomeActivity.class)
                    .setAction("cz.dorvezo.softphone.MISSED_CALL")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Auto-cancel is on and ongoing is off, so tapping or swiping removes the summary; the
            // badge number is the full missed count, not the number of lines shown.
            showNotification(intent, title, body, ticker, inboxStyle, null, 0, null, ID_MISSED_CALL, largeIcon,
                    R.drawable.ic_notification_call_missed, false, true, NotificationCompat.PRIORITY_DEFAULT, null, null, CHANNEL_CALL,
                    missedCallCount);
        }
        else {
            cancelNotification(ID_MISSED_CALL);
        }
    }

    /**
     * Builds, without posting, a notification for the library's status channel and returns it to
     * the caller. Tapping opens the launcher alias; below API 24 the status is the text with the
     * app name as title, from API 24 on the status is the title. The optional exit button sends a
     * broadcast to NotificationBroadcastReceiver, with a different icon below API 21.
     */
    public static Notification createStatusNotification(Context context, @NonNull String status, @DrawableRes int icon, int priority, boolean includeExitAction) {
        Intent intent = new Intent()
                .setComponent(new ComponentName(context, SoftphoneApplication.ALIAS_LAUNCHER))
                .setAction(Intent.ACTION_MAIN)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Instance.Notifications.CHANNEL_ID)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setTicker(status);

        if (Build.VERSION.SDK_INT < 24) {
            builder.setContentText(status);
            builder.setContentTitle(AndroidUtil.getString(R.string.app_name));
        }
        else {
            builder.setContentTitle(status);
        }

        builder.setSmallIcon(icon)
                .setLargeIcon(AndroidUtil.getBitmap(R.drawable.icon_notification))
                .setPriority(priority);

        if (includeExitAction) {
            Intent exitIntent = new Intent("cz.dorvezo.gui.ACTION_EXIT_APP_REQUEST", null, context, NotificationBroadcastReceiver.class);

            @DrawableRes
            int exitIconResId = R.drawable.ic_exit;
            if (Build.VERSION.SDK_INT < 21) {
                exitIconResId = R.drawable.ic_exit_app_white_24dp;
            }
            builder.addAction(new NotificationCompat.Action(exitIconResId,
                    AndroidUtil.getString(R.string.exit),
                    PendingIntent.getBroadcast(context, 0, exitIntent, PendingIntent.FLAG_UPDATE_CURRENT)));
        }

        return builder.build();
    }

    /**
     * Posts only when something is unread and do-not-disturb is off for the message's account;
     * otherwise it leaves any existing message notification untouched.
     */
    private void doNotification(MessageEvent event, int unreadMessages) {
        if (unreadMessages > 0 && !Instance.Registration.isDndActive(event.getAccountId())) {
            doNotification(event, unreadMessages, ID_MESSAGE);
        }
    }

    /**
     * Builds the message notification from the state that getUnreadMessagesCount left behind. A
     * stream whose notify attribute is false gets nothing. Several conversations give the app name
     * as title and a count summary as body. One conversation gives the sender's address as title,
     * except up to API 23, where the title is the app name and each inbox line names its sender.
     */
    private void doNotification(MessageEvent event, int unreadMessages, int notificationId) {
        boolean notifyEnabled = Types.toBool(event.getStream().getAttribute("notify"), true);
        if (!notifyEnabled) {
            return;
        }

        final Context ctx = AndroidUtil.getContext();
        Bitmap largeIcon = AndroidUtil.getBitmap(R.drawable.icon_notification);
        NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();

        StreamParty remoteUser = event.getRemoteUser(0).toStreamParty();
        String nameOrUri = remoteUser.getCurrentTransportUri();

        String title;
        final String body;
        final String ticker;
        // Decides whether each inbox line carries its sender, which is needed whenever the title
        // does not name one sender.
        boolean showRemoteUser = mConversationCount > 1;
        if (mConversationCount > 1) {
            title = AndroidUtil.getString(R.string.app_name);
            body = AndroidUtil.getString(R.string.lbl_msg_conversation, unreadMessages, mConversationCount);
        }
        else {
            title = MessageUtil.getEventAddress(event);
            if (Build.VERSION.SDK_INT <= 23) {
                title = AndroidUtil.getString(R.string.app_name);
                showRemoteUser = true;
            }
            body = AndroidUtil.getString(R.plurals.messages, unreadMessages);

            if (remoteUser.contactId != null) {
                largeIcon = DrawableUtil.getContactPhoto(largeIcon, remoteUser.contactId);
                nameOrUri = remoteUser.displayName;
            }
        }

        largeIcon = ContactDrawable.getNotificationBitmap(remoteUser.contactId, nameOrUri, remoteUser.getCurrentTransportUri(), Units.dp(40.0F));
        ticker = body;
        // The lines come from all unread messages in every stream, not only from this event's
        // stream.
        for (MessageEvent msg : mUnreadMessageList) {
            inbox.addLine(MessageUtil.getMessage(msg, showRemoteUser));
        }

        inbox.setSummaryText(body);
        final Intent intent = new Intent(ctx, HomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setAction("cz.dorvezo.softphone.MESSAGE");

        final ArrayList<NotificationCompat.Action> buttons = new ArrayList<>();
        boolean highPriority = false;
        // The autohide variant gets no buttons and default priority; every other post gets
        // mark-as-read, then either reply or view, and high priority.
        if (notificationId != ID_MESSAGE_AUTOHIDE) {
            final Intent markAsReadIntent = new Intent("cz.dorvezo.gui.ACTION_MESSAGE_MARK_AS_READ", null, ctx, NotificationBroadcastReceiver.class);
            final Bundle extras = new Bundle();
            extras.putString("streamKey", event.getStreamKey());

            // Both extras use the name streamKey, so the list replaces the single key put just
            // before it; the list holds one key per unread message, so a stream with several
            // unread messages appears several times.
            final ArrayList<String> streamKeys = new ArrayList<>();
            for (MessageEvent messageEvent : mUnreadMessageList) {
                streamKeys.add(messageEvent.getStreamKey());
            }

            extras.putStringArrayList("streamKey", streamKeys);

            markAsReadIntent.putExtras(extras);
            buttons.add(new NotificationCompat.Action(R.drawable.ic_reply_white_24dp,
                    AndroidUtil.getString(R.string.mark_as_read),
                    PendingIntent.getBroadcast(ctx, 0, markAsReadIntent, PendingIntent.FLAG_UPDATE_CURRENT)));

            // Reply is offered only when every unread message comes from one remote URI; the
            // content intent then also carries this stream key.
            if (isOnlyOneConversationUnread) {
                intent.putExtra("streamKey", event.getStreamKey());
                Intent keyboardIntent = new Intent(intent);
                keyboardIntent.putExtra("showKeyboard", 0);
                // Below API 22, reply opens HomeActivity through a copy of the content intent with
                // a showKeyboard extra; from API 22 on it uses an inline RemoteInput whose text
                // comes back in a broadcast to NotificationBroadcastReceiver along with the stream
                // key.
                if (Build.VERSION.SDK_INT < 22) {
                    buttons.add(new NotificationCompat.Action(R.drawable.ic_reply_white_24dp,
                            AndroidUtil.getString(R.string.reply),
                            PendingIntent.getActivity(AndroidUtil.getContext(), 0,
                                    keyboardIntent,
                                    PendingIntent.FLAG_ONE_SHOT)));
                } else {
                    RemoteInput remoteInput = new RemoteInput.Builder("cz.dorvezo.gui.EXTRA_MESSAGE_REPLY_TEXT")
                            .setLabel(AndroidUtil.getString(R.string.reply)).build();

                    Intent replyIntent = new Intent("cz.dorvezo.gui.ACTION_MESSAGE_REPLY", null, ctx, NotificationBroadcastReceiver.class);
                    Bundle messageReplyExtra = new Bundle();
                    messageReplyExtra.putString("streamKey", event.getStreamKey());
                    messageReplyExtra.putInt("cz.dorvezo.gui.EXTRA_MESSAGE_REPLY_TEXT", notificationId);
                    replyIntent.putExtras(messageReplyExtra);
                    buttons.add(new NotificationCompat.Action.Builder(R.drawable.ic_reply_white_24dp, AndroidUtil.getString(R.string.reply),
                            PendingIntent.getBroadcast(ctx, 0, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .addRemoteInput(remoteInput)
                    .build());
                }
            }
            else {
                // With several conversations a view button opens HomeActivity with the message
                // action; FLAG_ONE_SHOT lets that PendingIntent fire only once.
                buttons.add(new NotificationCompat.Action(R.drawable.ic_view_stream_white_24dp,
                        AndroidUtil.getString(R.string.view),
                        PendingIntent.getActivity(AndroidUtil.getContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT)));
            }
            highPriority = true;
        }

        Types.toBool(event.getStream().getAttribute("vibrate"), true);

        // A per-stream sound URI, when set, is passed down so that showNotification uses it in
        // place of the default sound.
        final String soundUri = Types.toString(event.getStream().getAttribute("notification"));
        final Uri soundUriInner = soundUri == null ? null : Uri.parse(soundUri);

        // A channel named after the stream key is used when one exists, which is possible only
        // from Android O; otherwise the shared message channel. The badge number is the total
        // unread count.
        String channelId = isNotificationChannelExist(event.getStreamKey()) ? event.getStreamKey() : CHANNEL_MESSAGE;
        showNotification(intent, title, body, ticker, inbox, buttons, Notification.DEFAULT_ALL, soundUriInner,
                notificationId, largeIcon, R.drawable.ic_notification_message, false, true, highPriority ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT,
                null, null, channelId, mUnreadMessageList.size());
    }

    /**
     * Always false below Android O, where channels do not exist.
     */
    private boolean isNotificationChannelExist(String channelId) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mManager.getNotificationChannel(channelId) != null;
    }

    /**
     * Push text is shown as a plain app notification on the push channel under ID_PUSH, so each
     * new push replaces the previous one.
     */
    public void showPushNotification(@NonNull String message) {
        showNotification(message, ID_PUSH, CHANNEL_PUSH);
    }

    /**
     * Handles an incoming push payload. The account selector comes from "s" or, if that is absent,
     * "s_elsewhere"; a selector with no matching account drops the push, while a payload with
     * neither key is still shown. The raw message is looked up as a string resource name: an
     * unknown name shows the raw text unchanged, a lookup that throws is logged (to Crashlytics
     * when available) and dropped, and a found string is filled with payload values before
     * display.
     */
    protected void processPushNotification(@NonNull Map<String, String> data, @NonNull String rawMessage) {
        String selector = data.get("s");
        final String selectorForElsewhere = "s_elsewhere";
        if (selector == null) {
            selector = data.get(selectorForElsewhere);
        }

        if (selector != null && Instance.Registration.getAccountIdForSelector(selector) == null) {
            LOG.debug("Ignoring push notification, account with provided selector doesn't exist.");
            return;
        }

        String result = rawMessage;

        int stringResId = Utils.getStringResIdByName(rawMessage);
        if (stringResId == 0) {
            LOG.debug("Unknown alert resource id.");
        }
        else {
            String alert;
            try {
                alert = AndroidUtil.getString(stringResId);
            } catch (Resources.NotFoundException ex) {
                final String msg = String.format(Locale.ROOT, "ResourceNotFoundException for string name: \"%s\", resource id: %d", rawMessage, stringResId);
                if (Utils.isCrashlyticsAvailable())
                    Crashlytics.log(android.util.Log.ERROR, LOG.tag, msg);
                else
                    LOG.error(msg);

                return;
            }
            result = getPushMessageToDisplay(data, alert);
        }
        LOG.debug("Push message: %s", result);
        showPushNotification(result);
    }

    /**
     * Shown only when the default account's XML has saveAndNotifyCallsAnsweredElseWhere set to
     * "1"; a missing account XML or any other value shows nothing. The %name% placeholder becomes
     * the display name for a known contact, otherwise the remote URI.
     */
    public void showCallAnsweredElseWhereNotification(CallEvent event) {
        Xml accountXml = Instance.Registration.getDefaultAccount().getXml();

        if (accountXml == null) {
            return;
        }

        String isOn = accountXml.getChildValue("saveAndNotifyCallsAnsweredElseWhere");
        if ("1".equals(isOn)) {
            StreamParty remoteUser = event.getRemoteUser().toStreamParty();

            String nameOrUri = (remoteUser.contactId != null ? remoteUser.displayName : remoteUser.getCurrentTransportUri());
            String notificationMessage = AndroidUtil.getString(R.string.incoming_call_answered_elsewhere).replace("%name%", nameOrUri);

            showNotification(notificationMessage, ID_CALL_INCOMING_ANSWERED_ELSEWHERE, CHANNEL_CALL_INCOMING);
        }
    }

    /**
     * Plain text notification: app name as title, the body doubling as ticker, app icon, not
     * ongoing and not auto-cancelled, opening HomeActivity on tap.
     */
    public void showNotification(String body, int id, @Channel @NonNull String channelId) {
        Context c = AndroidUtil.getContext();
        Intent intent = new Intent(c, HomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int smallIcon = R.mipmap.icon;
        Bitmap largeIcon = AndroidUtil.getBitmap(R.drawable.icon_notification);

        showNotification(intent, AndroidUtil.getString(R.string.app_name), body, body, null, null, 0, null, id, largeIcon, smallIcon, false, false,
                NotificationCompat.PRIORITY_DEFAULT, null, null, channelId, NO_COUNT);
    }

    /**
     * A null record clears the voicemail slot; otherwise the body joins the account title with the
     * new and old message counts and also serves as ticker and expanded big text.
     */
    public void showVoicemailNotification(@NonNull AccountXml xml, @Nullable Voicemail.Record record) {
        if (record == null) {
            cancelNotification(ID_VOICEMAIL);
            return;
        }

        Context c = AndroidUtil.getContext();
        Intent intent = new Intent(c, HomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String body = AndroidUtil.getString(R.string.voice_mail_notification,
                xml.getString("title"),
                record.newMessages,
                record.oldMessages);

        showNotification(intent, AndroidUtil.getString(R.string.app_name), body, body,
                new NotificationCompat.BigTextStyle().bigText(body), null, 0, null, ID_VOICEMAIL, null,
                R.drawable.ic_voicemail_black_36dp, false, true, NotificationCompat.PRIORITY_DEFAULT, null, null, CHANNEL_VOICEMAIL, NO_COUNT);
    }

    /**
     * Uses the call channel with high priority and the dummy sound, and opens CallActivity on tap;
     * it is neither ongoing nor auto-cancelled, so it stays until cancelled by id or dismissed.
     */
    public void showCallOnHoldNotification() {
        Context c = AndroidUtil.getContext();
        Intent intent = new Intent(c, CallActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bitmap picture = ContactDrawable.getNotificationBitmap(null, "", null, Units.dp(40.0F));

        String body = AndroidUtil.getString(R.string.on_hold_automatically);
        showNotification(intent, AndroidUtil.getString(R.string.app_name), body, body, null, null, 0, DUMMY_SOUND,
                ID_CALL_PUT_ON_HOLD, picture, R.drawable.ic_notification_call, false, false, NotificationCompat.PRIORITY_HIGH, null, null, CHANNEL_CALL, NO_COUNT);
    }

    /**
     * Builds and posts every notification except the status one. Optional parts (category, badge
     * number, full-screen intent, auto-cancel, style, buttons, ongoing) are set only when given,
     * and the result replaces whatever is posted under the same id. The content PendingIntent uses
     * request code 0 with FLAG_UPDATE_CURRENT, so posts whose intents match in component and
     * action share one PendingIntent, and the newest extras overwrite older ones.
     */
    protected void showNotification(@NonNull Intent intent, @NonNull String title, @Nullable String body,
                                    @Nullable String ticker, NotificationCompat.Style style, ArrayList<NotificationCompat.Action> buttons,
                                    @Defaults int defaults, Uri sound, int id, @Nullable Bitmap largeIcon, int smallIcon, boolean ongoing,
                                    boolean cancel, int priority, @Nullable PendingIntent fullScreen, @Nullable String category, @Channel @NonNull String channelId, int number) {
        final Context ctx = AndroidUtil.getContext();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
                .setContentIntent(PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setContentText(body)
                .setContentTitle(title)
                .setLargeIcon(largeIcon)
                .setSmallIcon(smallIcon)
                .setTicker(ticker)
                .setPriority(priority)
                .setChannelId(channelId);
        if (category != null) {
            builder.setCategory(category);
        }
        if (number != NO_COUNT) {
            builder.setNumber(number);
        }
        if (fullScreen != null) {
            builder.setFullScreenIntent(fullScreen, true);
        }
        if (cancel) {
            builder.setAutoCancel(true);
        }
        if (style != null) {
            builder.setStyle(style);
        }
        if (buttons != null) {
            for (NotificationCompat.Action action : buttons) {
                builder.addAction(action);
            }
        }
        if (ongoing) {
            builder.setOngoing(true);
        }

        // An explicit sound must not be overridden by the default sound, so that bit is removed;
        // for example, DEFAULT_ALL with a stream sound keeps only the vibrate and lights defaults.
        // On Android O and later the channel's settings apply instead of these builder values.
        if (sound != null) {
            builder.setSound(sound);
            defaults &= ~Notification.DEFAULT_SOUND;
            builder.setVibrate(null);
        }
        builder.setDefaults(defaults);

        Notification notification = builder.build();

        mManager.notify(id, notification);
    }

    /**
     * Rescans every stream except the legacy call history and rebuilds the three message fields
     * from scratch. A message counts as unread when it is incoming and newer than its stream's
     * last-seen timestamp. The parameter seeds the single-sender check; if it is empty, the first
     * unread message's URI becomes the reference. Example: stream A with 2 unread and stream B
     * with 1 unread, from different URIs, give a result of 3, a conversation count of 2 and the
     * flag false.
     */
    private int getUnreadMessagesCount(String lastMsgNumber) {
        StreamQuery query = new StreamQuery();
        query.withoutStreamKeys = new String[] {
                StreamQuery.legacyCallHistoryStreamKey(),
        };
        StreamFetchResult result = Instance.Events.fetch(query);

        mUnreadMessageList.clear();
        mConversationCount = 0;
        isOnlyOneConversationUnread = true;
        for (EventStream stream : result.streams) {
            EventQuery eventQuery = new EventQuery();
            eventQuery.streamKey = stream.key;
            eventQuery.directionMask = CallEvent.DIRECTION_INCOMING;
            eventQuery.eventType = MessageEvent.class;

            EventFetchResult eventResult = Instance.Events.fetch(eventQuery);
            boolean found = false;
            for (Event event : eventResult.events) {
                // Strictly newer: a message stamped exactly at the last-seen time counts as read.
                if (event.getStream().getLastSeenTimestamp().value < event.getTimestamp().value) {
                    // The cast holds because the query asked only for MessageEvent.
                    mUnreadMessageList.add((MessageEvent) event);
                    if (TextUtils.isEmpty(lastMsgNumber)) {
                        lastMsgNumber = event.getStream().getStreamParty(0).getCurrentTransportUri();
                    }

                    // Compares the transport URIs of the first stream party, not stream keys.
                    if (!lastMsgNumber.equals(event.getStream().getStreamParty(0).getCurrentTransportUri())) {
                        isOnlyOneConversationUnread = false;
                    }
                    found = true;
                }
            }

            if (found) {
                mConversationCount++;
            }
        }

        return mUnreadMessageList.size();
    }

    public void cancelNotification(int id) {
        mManager.cancel(id);
    }

    /**
     * Clears only the in-progress call slot; ringing, held and answered-elsewhere notifications
     * remain.
     */
    public void cancelRunningNotifications() {
        cancelNotification(ID_CALL_IN_PROGRESS);
    }

    public void cancelAllNotifications() {
        mManager.cancelAll();
    }

    /**
     * All call buttons use request code 0 with FLAG_UPDATE_CURRENT, and intents with the same
     * action match, so the latest post rewrites the event id for every button that uses that
     * action.
     */
    private static PendingIntent createCallNotificationPendingIntent(Context context, String action, long eventId) {
        Intent intent = new Intent(action, null, context, NotificationBroadcastReceiver.class);
        Bundle bundle = new Bundle();
        bundle.putLong("eventId", eventId);
        intent.putExtras(bundle);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private NotificationCompat.Action createDismissAction(Context context, long eventId) {
        PendingIntent intent = createCallNotificationPendingIntent(context, "cz.dorvezo.gui.ACTION_DECLINE_INCOMING_CALL", eventId);
        return new NotificationCompat.Action(R.drawable.ic_call_end_black_24dp, AndroidUtil.getString(R.string.dismiss), intent);
    }

    private NotificationCompat.Action createAnswerAction(Context context, long eventId) {
        PendingIntent intent = createCallNotificationPendingIntent(context, "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL", eventId);
        return new NotificationCompat.Action(R.drawable.ic_call_black_24dp, AndroidUtil.getString(R.string.answer), intent);
    }

    private NotificationCompat.Action createAnswerVideoAction(Context context, long eventId) {
        PendingIntent intent = createCallNotificationPendingIntent(context, "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL_VIDEO", eventId);
        return new NotificationCompat.Action(R.drawable.ic_videocam_black_24dp, AndroidUtil.getString(R.string.lbl_answer_video_short), intent);
    }

    private NotificationCompat.Action createAnswerNoVideoAction(Context context, long eventId) {
        PendingIntent intent = createCallNotificationPendingIntent(context, "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL", eventId);
        return new NotificationCompat.Action(R.drawable.ic_videocam_off_black, AndroidUtil.getString(R.string.lbl_answer_audio_short), intent);
    }

    private NotificationCompat.Action createHangupAction(Context context, long eventId) {
        PendingIntent intent = createCallNotificationPendingIntent(context, "cz.dorvezo.gui.ACTION_HANG_UP_ONGOING_CALL", eventId);
        // Hang-up-all label when more than one conference exists; the broadcast is the same either
        // way.
        String hangUp = AndroidUtil.getString(Instance.Calls.Conferences.count() > 1 ? R.string.lbl_hang_up_all : R.string.lbl_hang_up);
        return new NotificationCompat.Action(R.drawable.ic_call_end_black_24dp, hangUp, intent);
    }

    /**
     * The call's address as title; below API 24 the app name is joined to it through the bullet
     * format.
     */
    private String getCallNotificationTitle(CallEvent ev) {
        String title = MessageUtil.getEventAddress(ev);
        if (Build.VERSION.SDK_INT < 24) {
            title = AndroidUtil.getString(R.string.notification_bullet, title, AndroidUtil.getString(R.string.app_name));
        }

        return title;
    }

    /**
     * Fills %key% placeholders with the payload values in map iteration order, skipping null
     * values. For key "c" (in any case) the value is also cut at the first '@', passed through a
     * StreamParty match, and used to replace %name% with the party's display name when it is
     * non-empty, or else the cut value. Example: c = "100@domain" with no display name turns %c%
     * into "100@domain" and %name% into "100".
     */
    @NonNull
    private String getPushMessageToDisplay(@NonNull Map<String, String> data, @NonNull String message) {
        final String PUSH_NOTIFICATION_REPLACE_PREFIX = "%";
        final String PUSH_NOTIFICATION_REPLACE_POSTFIX = "%";

        for (Map.Entry<String, String> param : data.entrySet()) {
            String value = param.getValue();
            if (value == null) {
                continue;
            }

            String key = param.getKey();
            message = message.replace(PUSH_NOTIFICATION_REPLACE_PREFIX + key + PUSH_NOTIFICATION_REPLACE_POSTFIX, value);
            if (key.equalsIgnoreCase("c")) {
                int domainPos = value.indexOf('@');
                if (domainPos != -1) {
                    value = value.substring(0, domainPos);
                }

                StreamParty party = new StreamParty();
                party.setCurrentTransportUri(value);
                party.match(null);

                if (!TextUtils.isEmpty(party.displayName)) {
                    value = party.displayName;
                }

                message = message.replace("%name%", value);
            }
        }

        return message;
    }

    /**
     * Source-only marker with no listed values; it shows which strings are channel ids but does
     * not restrict them.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Channel {
    }

    /**
     * Source-only marker for the Notification DEFAULT_ flag set passed to showNotification; like
     * Channel, it restricts nothing.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Defaults {
    }
}
