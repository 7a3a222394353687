package cz.dorvezo.softphone.call;

import android.content.Context;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.util.HomeActivityStackUtil;
import cz.dorvezo.util.ViewUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

/** Contains various call-related utilities. */
public class CallUtil {
    /**
     * Header name under which a called label is carried; compare it exactly as written.
     */
    public static final String CALLED_LABEL = "X-CalledLabel";
    private static final Log LOG = new Log(CallUtil.class);

    /**
     * True when the selected entry is a group of more than one call; onRespositoryChanged and
     * split recompute it.
     */
    public static boolean sConferenceSelected = false;

    //! These two are very related - the selected conference (push to front) and the selected event.
    public static final Stack<String> sConferences = new Stack<>();
    public static CallEvent sSelectedEvent;

    private static @RedirectMode int sRedirectMode;
    private static CallEvent sRedirectEvent;

    public static int getRedirectMode() {
        return sRedirectMode;
    }
    public static CallEvent getRedirectEvent() {
        return sRedirectEvent;
    }


    /**
     * Calls of every conference for the account, in list order; empty when it has none.
     */
    public static ArrayList<CallEvent> getCallEvents(String accountId) {
        ArrayList<CallEvent> events = new ArrayList<CallEvent>();
        for (String c : Instance.Calls.Conferences.list(accountId))
            events.addAll(Arrays.asList(Instance.Calls.Conferences.getCalls(c)));
        return events;
    }

    public static CallEvent getCurrentCall(String accountId) {
        List<CallEvent> calls = getCallEvents(accountId);
        // The first call of the first conference, or null when the account has no calls.
        return calls.isEmpty() ? null : calls.get(0);
    }

    public static CallEvent getCallById(long callId) {
        // Ids of zero or below never match, so they return null without scanning.
        if (callId <= 0) return null;
        for (String c : Instance.Calls.Conferences.list()) {
            for (CallEvent event : Instance.Calls.Conferences.getCalls(c))
                if (event.getEventId() == callId)
                    return event;
        }
        return null;
    }

    public static CallEvent getRunningCallEvent() {
        for (String c : Instance.Calls.Conferences.list()) {
            for (CallEvent event : Instance.Calls.Conferences.getCalls(c)) {
                Call.State state = Instance.Calls.getState(event);
                if (state == Call.State.Established)
                    return event;
            }
        }
        return null;
    }

    public static CallEvent getErrorCallEvent() {
        for (String c : Instance.Calls.Conferences.list()) {
            for (CallEvent event : Instance.Calls.Conferences.getCalls(c)) {
                Call.State state = Instance.Calls.getState(event);
                if (state == Call.State.Error)
                    return event;
            }
        }
        return null;
    }

    /**
     * Counts groups, not calls. The break stops after the first live call, so a group with
     * [Established, Ended] plus a group with [Ended] gives 1.
     */
    public static int getGroupsWithNonTerminalCallsCount() {
        int count = 0;
        for (String c : Instance.Calls.Conferences.list()) {
            CallEvent[] callsInGroup = Instance.Calls.Conferences.getCalls(c);
            for (CallEvent event : callsInGroup) {
                Call.State state = Instance.Calls.getState(event);
                if (!state.isTerminal()){
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Needs at least two stack entries; Stack.pop throws EmptyStackException otherwise. It also
     * needs sSelectedEvent to be set. The top entry is pushed back because join(String) pops it
     * again.
     */
    public static void join() {
        String a = sConferences.pop();
        String b = sConferences.pop();
        sConferences.push(a);

        if (b.equals(a)) return;
        CallEvent[] eventsB = Instance.Calls.Conferences.getCalls(b);
        // Joins only when b's first call is established and of the same type as the selected call;
        // otherwise b goes back under the top entry, where a switch finds it.
        if (eventsB.length <= 0 || Instance.Calls.getState(eventsB[0]) != Call.State.Established ||
                eventsB[0].getType() != sSelectedEvent.getType()) {
            sConferences.insertElementAt(b, sConferences.size() - 1);
            return;
        }
        join(b);
    }

    /**
     * Merges oldConference and the selected call's conference into a newly generated one. Both old
     * names leave the stack, and the merged one ends on top.
     */
    public static void join(String oldConference) {
        sConferences.pop(); // pop the top conference
        String newConference = Instance.Calls.Conferences.get(sSelectedEvent);
        CallEvent[] callsInActiveGroup = Instance.Calls.Conferences.getCalls(oldConference);
        CallEvent[] callsInJoinedGroup = Instance.Calls.Conferences.getCalls(newConference);
        String conference = Instance.Calls.Conferences.generate("newConf");

        for (CallEvent callEvent : callsInActiveGroup)
            Instance.Calls.Conferences.move(callEvent, conference);
        for (CallEvent callEvent : callsInJoinedGroup)
            Instance.Calls.Conferences.move(callEvent, conference);

        // Activated before holdIfGsmActive, which may deactivate every conference again.
        Instance.Calls.Conferences.setActive(conference);
        sConferences.remove(newConference);
        sConferences.remove(oldConference);
        sConferences.push(conference);

        holdIfGsmActive(conference);

        sConferenceSelected = true;
    }


    public static boolean noCallExist() {
        return (Instance.Calls.Conferences.count() == 0);
    }

    /**
     * Checks if either the receiving or playing codec of the passed call is
     * a high definition one. A high definition call is defined as one where
     * at least one of the conversation parties uses an
     * audio codec with high bitrate and sampling frequency.
     *
     * @param event Call that is checked for HD audio.
     *
     * @return true if either sending or receiving audio codec is a high
     *         definition audio codec.
     */
    public static boolean callUsesHDAudio(@NonNull CallEvent event) {
        Call.MediaStatus mediaStatus = Instance.Calls.getMediaStatus(event);

        // With no audio flowing either way, the payloads are not checked at all.
        if (!mediaStatus.audio.incomingActive
                && !mediaStatus.audio.outgoingActive) {
            return false;
        }

        return isAudioCodecHdFromPayloads(mediaStatus.audio.incomingPayloadNumber, mediaStatus.audio.outgoingPayloadNumber);
    }

    //!  Return display name of remote user, if specified.
    //   If not, return the transport URI.
    public static String getUserName(RemoteUser remoteUser) {
        String name = remoteUser.getDisplayName();
        if (TextUtils.isEmpty(name))
            name = remoteUser.getTransportUri();
        return name;
    }

    //!  Is this full call control build?
	public static boolean isFullCallControl() {
        // isBusiness is 1 here and 2 in isFullWithoutTransferCallControl; any other value means
        // neither.
        return SoftphoneGuiContext.instance().isBusiness.get() == 1;
	}

    public static boolean isFullWithoutTransferCallControl() {
        return SoftphoneGuiContext.instance().isBusiness.get() == 2;
    }

    public static boolean isConference() {
        return isFullWithoutTransferCallControl() || isFullCallControl();
    }

    public static boolean isConference(CallEvent event) {
        // Single calls have size 1, so only groups of two or more count.
        return Instance.Calls.Conferences.getSize(event) > 1;
    }

    // This is a new call if its conference is not on the stack.
    public static boolean isNewCall(@NonNull String conference) {
        for (String s: sConferences)
            if (s.equals(conference))
                return false;

        return true;
    }

    //!  Swap top two elements of the stack.
    public static void switchCall() {
        // Acts only with exactly two entries; with one or three or more the stack is left as it
        // is.
        if (sConferences.size() != 2) return;
        String a = sConferences.pop();
        String b = sConferences.pop();
        if (a.equals(b))
            sConferences.push(a);
        else {
            sConferences.push(a); // push back
            switchCall(b);
        }
    }

    /**
     * After this the top entry stays second and group moves to the top, through doSwitchCall. If
     * group was already on top, the stack keeps its order and nothing is activated.
     */
    public static void switchCall(String group) {
        String targetGroup = sConferences.pop();
        // Remove the group from its current position in the stack
        sConferences.remove(group);
        if (group.equals(targetGroup)) {
            sConferences.push(group);
        }
        else {
            sConferences.push(targetGroup);
            doSwitchCall(group);
        }
    }

    /**
     * Group must hold at least one call, or callEvent[0] throws.
     */
    private static void doSwitchCall(String group) {
        Instance.Calls.Conferences.setActive(group);
        CallEvent[] callEvent = Instance.Calls.Conferences.getCalls(group);
        holdIfGsmActive(group);
        // Update the current conference
        sSelectedEvent = callEvent[0];
        // Push the switched conference on the stack so it moves to the front (becomes active/selected)
        sConferences.push(group);
        // Mark the conference as selected if it consists of more than 1 call
        sConferenceSelected = callEvent.length > 1;
    }

    private static void holdIfGsmActive(String group) {
        // Outside the default call app, an active cellular call leaves no conference active. The
        // snackbar shows for 3000 ms, and only when the context is an Activity with a content
        // view.
        if (!AndroidUtil.isCallApp() && AndroidUtil.hasActiveGsmCall()) {
            Instance.Calls.Conferences.setActive(null);
            final Context context = AndroidUtil.getContext();
            if (context instanceof Activity) {
                View view = ((Activity) context).getContentView();
                if (view != null) {
                    Snackbar snackbar = Snackbar.make(view, R.string.on_hold_automatically, 3000);
                    ViewUtil.applyFontToSnackbar(snackbar);
                    snackbar.show();
                }
            }
        }
    }

    /**
     * Unholds only the first established, locally held call in list order, then stops.
     */
    public static void unholdFirst() {
        for (String c : Instance.Calls.Conferences.list()) {
            for (CallEvent event : Instance.Calls.Conferences.getCalls(c)) {
                if (Instance.Calls.getState(event) == Call.State.Established
                        && (Instance.Calls.isHeld(event).local == Call.HoldState.Held)) {
                    Instance.Calls.setHeld(event, false);
                    return;
                }
            }
        }
    }

	public static int getMaxAllowedCalls() {
        // next is 1 in either business build.
        int next = 0;
        next += (CallUtil.isFullCallControl() || CallUtil.isFullWithoutTransferCallControl())?1:0;
        int max = Instance.preferences.maxNumberOfConcurrentCalls.get();

        //Keep at least one call up(in non business build)
        return next == 0 && max == 0? 1 : max;
    }

	
	/**
	 * Returns false with no account id or an unknown account. A missing or empty setting counts as
	 * on; any other value is on only when it is "1".
	 */
	public static boolean isZrtpCallerIdFeatureOn(@NonNull CallEvent event) {
        String accountId = event.getAccountId();
        if (accountId == null)
            return false;

		final AccountXml account = Instance.Registration.getAccount(accountId);
		if(account != null){
			final String zrtpCallerIdFeature = account.getString("zrtpCallerIdFeature");
			if(!TextUtils.isEmpty(zrtpCallerIdFeature))
				return "1".equals(zrtpCallerIdFeature);
		} else
		    return false;
		return true;
	}
	
    public static boolean isZrtpMitmInAccount() {
        return sSelectedEvent != null && isZrtpMitmInAccount(sSelectedEvent.getAccountId());
    }

    public static boolean isZrtpMitmInAccount(String id) {
        final AccountXml account = Instance.Registration.getAccount(id);
        // An unknown account counts as having the setting on.
        return account == null || "1".equals(account.getString("zrtpMitm"));
    }

    /**
     * Brings the stack in line with the current conference list and picks the selected group and
     * call. An empty list resets all selection and redirect state.
     */
    public static void onRespositoryChanged() {


        String[] groups = Instance.Calls.Conferences.list();
        //If there are no active groups, reset everything
        if(groups.length == 0) {
            sConferences.clear();
            sSelectedEvent = null;
            sConferenceSelected = false;
            sRedirectMode = REDIRECT_NONE;
            HomeActivityStackUtil.instance().handleHomeActivity();
            return;
        }

        String selectedGroup = null;

        //If there are previous groups
        if (sConferences.size() > 0) {

            // Try to keep the previous selected
            String old = sConferences.peek();

            // Remove closed groups
            List<String> toRemove = new ArrayList<String>();
            // Closed groups are collected first, because the stack cannot be changed while it is
            // being iterated.
            for (String conference: sConferences)
                if (! AndroidUtil.contains(groups, conference))
                    toRemove.add(conference);
            sConferences.removeAll(toRemove);

            if (!toRemove.contains(old))
                selectedGroup = old;

        }

        // Add groups which are not on the stack yet
        List<String> toAdd = new ArrayList<String>();
        for (String conference: groups)
            if (!sConferences.contains(conference))
                toAdd.add(conference);
        // New groups go on top in list order, so the last new one becomes the top.
        sConferences.addAll(toAdd);

        // With no surviving previous top, the top after addAll is used: the last new group, if any
        // was added.
        if(selectedGroup == null)
        {
            selectedGroup = sConferences.peek();
        }
        else
        {
            //Keep the previously selected group selected by moving it back to the top
            sConferences.remove(selectedGroup);
            sConferences.push(selectedGroup);
        }

        //Select the first call of the selected group
        CallEvent[] currentCallsInSelectedGroup = Instance.Calls.Conferences.getCalls(selectedGroup);
        // Assumes every listed group has at least one call.
        sSelectedEvent = currentCallsInSelectedGroup[0];
        sConferenceSelected = currentCallsInSelectedGroup.length > 1;

    }

    /**
     * Needs a non-empty stack and a non-null sSelectedEvent. Calls that are split off are put on
     * hold, and each one's new room is pushed so switchCall can bring it back.
     */
    public static void split() {
        sConferences.pop(); // pop old conference
        final String roomToJoin = Instance.Calls.Conferences.get(sSelectedEvent); // remember the original room
        final long selectedEventId = sSelectedEvent.getEventId();
        if (sConferenceSelected) {
            CallEvent[] callsInOldGroup = Instance.Calls.Conferences.getCalls(sSelectedEvent);
            //Split off every other call and put it on hold
            for (CallEvent ce : callsInOldGroup) {

                // leave selected event out of split
                if (ce.getEventId() != selectedEventId) {
                    Instance.Calls.Conferences.split(ce, false);
                    Instance.Calls.setHeld(ce, true);
                    // Place split call on "stack" so it can be recovered later
                    String roomSplitCall = Instance.Calls.Conferences.get(ce);
                    sConferences.push(roomSplitCall);
                }
            }
            // Keep the original conference on top of the stack
            sConferences.push(roomToJoin);
        } else {
            Instance.Calls.Conferences.split(sSelectedEvent, false);
            Instance.Calls.setHeld(sSelectedEvent, true);
            // Put the original conference back on the stack
            sConferences.push(roomToJoin);
            // Place split call on "stack" so it can be recovered later
            String roomSplitCall = Instance.Calls.Conferences.get(sSelectedEvent);
            // Here the split-off call's room ends on top, above the original room.
            sConferences.push(roomSplitCall);
            // If we are splitting from the residual conference of one call, then it must be put on hold
            if (   Instance.Calls.Conferences.getSize(roomToJoin) == 1
                && !AndroidUtil.equals(Instance.Calls.Conferences.getActive(), roomToJoin)) {
                CallEvent[] callsInOldGroup = Instance.Calls.Conferences.getCalls(roomToJoin);
                Instance.Calls.setHeld(callsInOldGroup[0], true);
            }
        }
        sConferenceSelected = false;
    }

    public static int getSipConferencesCount() {
        int count = 0;
        CallEvent[] events;
        for (String conference : sConferences) {
            events = Instance.Calls.Conferences.getCalls(conference);
            // Groups with no calls, and groups whose first call is a cellular call, are not
            // counted.
            if (events.length != 0 && events[0].getType() != CallEvent.TYPE_GSM)
                count++;
        }
        return count;
    }

    /**
     * Counts calls rather than groups, and skips cellular calls.
     */
    public static int getEstablishedSipCallCount() {
        int count = 0;
        Call.State callState;
        for (String conference : sConferences) {
            for (CallEvent call : Instance.Calls.Conferences.getCalls(conference)) {
                if (call.getType() != CallEvent.TYPE_GSM) {
                    callState = Instance.Calls.getState(call);
                    if (callState == Call.State.Established)
                        count++;
                }
            }
        }
        return count;
    }

    public static void attendedTransfer() {
        //Transfer the selected call to the first other SIP call
        outer:
        for (String conference : sConferences) {
            for (CallEvent call : Instance.Calls.Conferences.getCalls(conference)) {
                if (call.getType() != CallEvent.TYPE_GSM && sSelectedEvent.getEventId() != call.getEventId()) {
                    Instance.Calls.Conferences.attendedTransfer(sSelectedEvent, call);
                    break outer;
                }

            }

        }
    }

    public static void finishRedirect() {
        sRedirectMode = REDIRECT_NONE;
        sRedirectEvent = null;
    }


    public static void beginRedirect(@RedirectMode int mode) {
        sRedirectMode = mode;
        // The call is stored so cancelRedirect acts on it even if the selection changes in
        // between.
        sRedirectEvent = sSelectedEvent;

        // The call is held while a transfer target is chosen
        switch (mode) {
            case REDIRECT_ATT_TRANSFER:
            case REDIRECT_TRANSFER:
                Instance.Calls.setHeld(sSelectedEvent, true);
                break;

            case REDIRECT_FORWARD:
                Instance.Calls.ignoreIncoming(sSelectedEvent);
                break;

            case REDIRECT_NONE:
                // Only logs; sRedirectMode is still set to REDIRECT_NONE.
                LOG.fail("Beginning REDIRECT_NONE");

        }

    }
    public static void cancelRedirect() {
        switch (sRedirectMode) {
            case REDIRECT_TRANSFER:
            case REDIRECT_ATT_TRANSFER:
                Instance.Calls.setHeld(sRedirectEvent, false);
                break;

            // Forwarding is not reverted; the incoming call stays ignored.
            case REDIRECT_FORWARD:
            case REDIRECT_NONE:
                break; // nothing to do
        }
        finishRedirect();
    }


    public static boolean shouldShowVideoControls(@NonNull CallEvent event) {
        // Only SIP calls, on accounts ready for video, get video controls.
        if (event.getType() != CallEvent.TYPE_SIP)
            return false;

        if (!Instance.Registration.readyForVideo(event.getAccountId()))
            return false;

        if (Instance.Contacts.Smart.isEnabled()) {
            // When the call is not outgoing, controls show only while the call is incoming and
            // offers video.
            if (event.getDirection() != CallEvent.DIRECTION_OUTGOING) {
                switch (Instance.Calls.getState(event)) {
                    case IncomingTrying:
                    case IncomingRinging:
                    case IncomingIgnored:
                        return Instance.Calls.offersIncomingVideo(event);
                    default:
                        return false;
                }
            }

            String uri = event.getRemoteUser().getTransportUri();
            // Otherwise the remote transport URI must be found among smart contacts.
            return uri != null && Instance.Contacts.Smart.find(uri) != null;
        }

        return true;
    }

    /**
     * @return whether either RTP payload type is a wideband codec: G.722 has the static type 9;
     *         dynamic types (96 and up) name no codec by themselves
     */
    public static boolean isAudioCodecHdFromPayloads(@NonNull String incomingPayload,
                                                     @NonNull String outgoingPayload) {
        return "9".equals(incomingPayload.trim()) || "9".equals(outgoingPayload.trim());
    }

    public static final int REDIRECT_NONE = 0;
    public static final int REDIRECT_TRANSFER = 1;
    public static final int REDIRECT_ATT_TRANSFER = 2;
    public static final int REDIRECT_FORWARD = 3;

    @IntDef({REDIRECT_NONE, REDIRECT_TRANSFER, REDIRECT_ATT_TRANSFER, REDIRECT_FORWARD})
    @Retention(RetentionPolicy.SOURCE)
    public @interface RedirectMode {}
}
