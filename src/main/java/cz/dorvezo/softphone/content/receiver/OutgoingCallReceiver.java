/*
 * Decides what happens to native outgoing calls, using a dial action stored in private preferences
 * together with a one-shot static flag. onReceive reads the action through
 * getApplicableDialAction. For any action except GSM_CALL it cancels the native call and places it
 * through the app via makeCall. setStatus stores the status and action, resetDefaults clears both,
 * and ignoreNextCall makes the next lookup return null exactly once.
 */
package cz.dorvezo.softphone.content.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.softphone.app.SoftphoneApplication;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.util.Utils;

public class OutgoingCallReceiver extends BroadcastReceiver {

    private static final Log LOG = new Log(OutgoingCallReceiver.class);

    public static final String NEW_OUTGOING_CALL_RECEIVER_PREFERENCES = "NEW_OUTGOING_CALL_RECEIVER_PREFERENCES";
    public static final String CATCH_NEW_NATIVE_OUTGOING_CALL = "catchNewNativeOutgoingCall";
    public static final String CATCH_NEW_NATIVE_OUTGOING_CALL_ACTION = "catchNewNativeOutgoingCallAction";

    /**
     * Static, so it holds only within this process; getApplicableDialAction clears it the first
     * time it reads it.
     */
    private static boolean sIgnoreNextCall = false;

    /**
     * Sets the local flag and also broadcasts a custom ignore-next-call action.
     */
    public static void sendIgnoreNextCallBroadcast() {
        ignoreNextCall();
        Intent intent = new Intent("cz.dorvezo.softphone.ACTION_CALL_IGNORE_NEXT");

        AndroidUtil.getContext().sendBroadcast(intent);

    }

    public static void ignoreNextCall() {
        sIgnoreNextCall = true;
    }

    /**
     * The action must not be null, because its id is read.
     */
    public static void setStatus(String status, DialAction action) {
        SoftphoneApplication
                .instance()
                .getSharedPreferences(NEW_OUTGOING_CALL_RECEIVER_PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putString(CATCH_NEW_NATIVE_OUTGOING_CALL, status)
                .putString(CATCH_NEW_NATIVE_OUTGOING_CALL_ACTION, action.id)
                .apply();
    }

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        if (!Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            LOG.error("Received wrong intent: %s", intent);
            return;
        }
        LOG.debug("Received message");
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        String number = bundle.getString(Intent.EXTRA_PHONE_NUMBER);
        if (number == null) {
            return;
        }

        // Null means either the one-shot ignore or OFF; the method then returns without touching
        // the result, so the native call proceeds.
        DialAction applicableDialAction = getApplicableDialAction();

        if (applicableDialAction == null) {
            return;
        }

        // Setting the result data of this ordered broadcast to null cancels the native call, so
        // only the app places it. A cellular call is left to go on natively.
        if (!DialAction.GSM_CALL.equals(applicableDialAction))
            setResultData(null);

        makeCall(applicableDialAction, number);
    }

    public static void resetDefaults() {
        AndroidUtil.getContext().getSharedPreferences(NEW_OUTGOING_CALL_RECEIVER_PREFERENCES, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * The app is started even for GSM_CALL, but then nothing is placed, since the native call goes
     * on by itself.
     */
    public static void makeCall(DialAction dialAction, String number) {
        if (!Application.isRunning())
            Application.start();

        if (DialAction.GSM_CALL.equals(dialAction))
            return;

        Utils.performCallAction(number, DialActionSet.dialActionSetForDialAction(dialAction), "OutgoingCallReceiver", null);
    }

    public static boolean isReceiverEnabled() {
        // Only the exact stored string "enabled" counts; a missing value reads as null and gives
        // false.
        return "enabled".equals(AndroidUtil.getContext().getSharedPreferences(NEW_OUTGOING_CALL_RECEIVER_PREFERENCES, Context.MODE_PRIVATE).getString(CATCH_NEW_NATIVE_OUTGOING_CALL, null));
    }

    /**
     * enable registration for new native outgoing call (ACTION_NEW_OUTGOING_CALL)
     * and start application
     */
    public static void enableReceiver() {
        // Returns without changes when already enabled or when AndroidUtil.isCallApp() is false.
        if (isReceiverEnabled())
            return;

        if (!AndroidUtil.isCallApp())
            return;

        if (!Application.isRunning())
            Application.start();

        SoftphoneGuiContext.instance().catchNewNativeOutgoingCall.set("enabled");
    }

    /**
     * read the dial action stored in catchNewNativeOutgoingCallAction preference
     *
     * @return Dial action to use for the outgoing call, or null if the call should be ignored.
     */
    @Nullable
    public static DialAction getApplicableDialAction() {
        // Example: after ignoreNextCall, the first call returns null and clears the flag, and the
        // second call goes back to the stored action.
        if (sIgnoreNextCall) {
            sIgnoreNextCall = false;
            return null;
        }

        String actionName = AndroidUtil.getContext()
                .getSharedPreferences(NEW_OUTGOING_CALL_RECEIVER_PREFERENCES, Context.MODE_PRIVATE)
                .getString(CATCH_NEW_NATIVE_OUTGOING_CALL_ACTION, null);

        final DialAction action = DialAction.from(actionName);

        if (DialAction.OFF.equals(action)) {
            return null;
        }

        return action;
    }

}
