/*
 * Places phone calls through the system dialer, answers a ringing call, and reads or asks to
 * change the default dialer app. When the class loads, it picks one implementation for the running
 * platform version. The static methods forward to that shared API instance, and each subclass
 * overrides only what its newer API level allows. requestDialerPackageChange saves the dialer it
 * replaces in private settings under HIVE_CALL_UTIL and KEY_DEFAULT_DIALER_PACKAGE.
 * getDefaultDialerInfo and resetDialerPackage read that value back, so a reset targets the earlier
 * dialer only after a change has been requested; otherwise it targets the expected system package.
 */
package cz.dorvezo.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.telecom.TelecomManager;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;

public class GsmCallUtil {

    public static final String HIVE_CALL_UTIL = "CALL_UTIL";
    public static final String KEY_DEFAULT_DIALER_PACKAGE = "DEFAULT_DIALER_PACKAGE";
    /**
     * Passed to startActivityForResult when the context is an Activity, so that Activity's result
     * callback can recognise the answer to a dialer change request.
     */
    public static final int REQUEST_CODE_CHANGE_DIALER = 54408;

    /**
     * Chosen once from the newest matching level, for example SDK 24 gets Api23 (24 is at least 23
     * but below 26), and anything below 21 gets Api16.
     */
    private static final Api16 API = Build.VERSION.SDK_INT >= 26 ? new Api26() : (Build.VERSION.SDK_INT >= 23 ? new Api23() : (Build.VERSION.SDK_INT >= 21 ? new Api21() : new Api16()));

    public static void dialGsm(String phoneNumber) {
        API.dialGsm(phoneNumber);
    }

    public static void acceptRingingCall() {
        API.acceptRingingCall();
    }

    @CheckResult
    public static ApplicationInfo getDefaultSystemDialerApplicationInfo(String phoneNumber) {
        return API.getDefaultSystemDialerApplicationInfo(phoneNumber);
    }

    /**
     * Returns the dialer saved before this app asked to become default, or the expected system
     * package if none was saved.
     */
    public static ApplicationInfo getDefaultDialerInfo() {
        return API.getDefaultDialerInfo();
    }

    public static void requestDialerPackageChange() {
        API.requestDialerPackageChange();
    }

    public static void resetDialerPackage() {
        API.requestResetDialerPackage();
    }

    /**
     * An emulator counts as capable even when it lacks the telephony feature.
     */
    public static boolean checkSystemFeature() {
        return Util.checkSystemFeature(PackageManager.FEATURE_TELEPHONY) || Util.isEmulator();
    }

    /**
     * Baseline for the oldest levels, where answering a ringing call and changing the dialer do
     * nothing.
     */
    private static class Api16 {
        public void acceptRingingCall() {
        }

        public void dialGsm(@NonNull String phoneNumber) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.fromParts("tel", phoneNumber, null));
            intent.setPackage(getExpectedDialerPackage());
            // If the expected package cannot take the call, the first preinstalled handler is
            // used; if there is none, no package is set and the system chooses among all handlers.
            if (intent.resolveActivityInfo(AndroidUtil.getContext().getPackageManager(), PackageManager.MATCH_DEFAULT_ONLY) == null) {
                ApplicationInfo applicationInfo = tryFindSystemDialerApplicationInfo(intent);
                if (applicationInfo != null) {
                    intent.setPackage(applicationInfo.packageName);
                } else {
                    intent.setPackage(null);
                }
            }

            try {
                // A new task is needed because the call is started from the Application, not from
                // an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Application.instance().startActivity(intent);
            } catch (SecurityException e) {
                // Without CALL_PHONE the number is put in a dialer, where the user places the call.
                Application.instance().startActivity(intent.setAction(Intent.ACTION_DIAL).setPackage(null));
            }

        }

        @CheckResult
        public ApplicationInfo getDefaultDialerInfo() {
            // The number is empty because only the handling app matters here.
            return getDialerApplicationInfo("", getDefaultDialerPackage());
        }

        @CheckResult
        public ApplicationInfo getDefaultSystemDialerApplicationInfo(@NonNull String phoneNumber) {
            return getDialerApplicationInfo(phoneNumber, getExpectedDialerPackage());
        }

        /**
         * Resolves ACTION_CALL within the given package; if nothing there handles it, the search
         * widens to preinstalled handlers, which also clears the package on this intent.
         */
        private ApplicationInfo getDialerApplicationInfo(@NonNull String phoneNumber, @NonNull String expectedDialerPackage) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.fromParts("tel", phoneNumber, null));
            intent.setPackage(expectedDialerPackage);
            ActivityInfo resolveActivityInfo = intent.resolveActivityInfo(AndroidUtil.getContext().getPackageManager(), PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveActivityInfo == null) {
                return tryFindSystemDialerApplicationInfo(intent);
            } else {
                return resolveActivityInfo.applicationInfo;
            }
        }

        protected String getExpectedDialerPackage() {
            return "com.android.phone";
        }

        /**
         * Both a missing and an empty saved value fall back to the expected system package.
         */
        protected String getDefaultDialerPackage() {
            String packageName = Instance.Settings.getPrivateValue(HIVE_CALL_UTIL, KEY_DEFAULT_DIALER_PACKAGE);
            return !TextUtils.isEmpty(packageName) ? packageName : getExpectedDialerPackage();
        }

        public void requestDialerPackageChange() {
        }

        public void requestResetDialerPackage() {
        }

        private ApplicationInfo tryFindSystemDialerApplicationInfo(Intent intent) {
            // Clearing the package lets the query list every call handler, not only those in the
            // package that just failed to resolve.
            intent.setPackage(null);

            for (ResolveInfo resolveInfo : AndroidUtil.getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                // The first preinstalled handler wins, and null is returned if there is none.
                if (resolveInfo.activityInfo.applicationInfo != null && (resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    return resolveInfo.activityInfo.applicationInfo;
                }
            }

            return null;
        }
    }

    @TargetApi(21)
    private static class Api21 extends Api16 {
        @Override
        protected String getExpectedDialerPackage() {
            // From API 21 calls go through the telecom service package instead of the phone
            // package.
            return "com.android.server.telecom";
        }
    }

    @TargetApi(23)
    private static class Api23 extends Api21 {
        private TelecomManager getTelecomManager() {
            return AndroidUtil.getSystemService(Context.TELECOM_SERVICE);
        }

        @Override
        public void dialGsm(@NonNull String phoneNumber) {
            Uri uri = Uri.fromParts("tel", phoneNumber, null);
            Bundle extras = new Bundle();
            // Without CALL_PHONE, placeCall throws SecurityException, and the older intent path
            // runs instead, which can itself fall back to ACTION_DIAL.
            try {
                getTelecomManager().placeCall(uri, extras);
            } catch (SecurityException e) {
                super.dialGsm(phoneNumber);
            }
        }

        @CheckResult
        @Override
        public ApplicationInfo getDefaultSystemDialerApplicationInfo(@NonNull String phoneNumber) {
            // The phone number is not used; the answer is whatever package telecom reports as the
            // default dialer, and it is null if that package is not installed.
            TelecomManager telecomManager = getTelecomManager();
            try {
                return AndroidUtil.getContext().getPackageManager().getApplicationInfo(telecomManager.getDefaultDialerPackage(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }

        @Override
        @CheckResult
        public ApplicationInfo getDefaultDialerInfo() {
            try {
                // Unlike the older lookup, no call handler is resolved: the saved or expected
                // package is looked up directly, giving null if it is not installed.
                return AndroidUtil.getContext().getPackageManager().getApplicationInfo(getDefaultDialerPackage(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }

        @Override
        public void requestDialerPackageChange() {
            // Without a context there is nowhere to start the request from, so nothing is saved or
            // asked.
            if (!AndroidUtil.hasContext()) return;
            Context context = AndroidUtil.getContext();
            Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
            ApplicationInfo defaultDialer = getDefaultSystemDialerApplicationInfo("");
            // The current default is saved only when it is another app, so this app's own package
            // is never stored, and a repeated request keeps the dialer that was default before.
            if (defaultDialer != null && !defaultDialer.packageName.equals(context.getPackageName())) {
                Instance.Settings.setPrivateValue(HIVE_CALL_UTIL, KEY_DEFAULT_DIALER_PACKAGE, defaultDialer.packageName);
            }

            // Asks the system to make this app the default dialer; the user confirms or declines
            // in the system screen.
            intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, context.getPackageName());
            if (context instanceof Activity) {
                ((Activity)context).startActivityForResult(intent, REQUEST_CODE_CHANGE_DIALER);
            } else {
                // A non-Activity context can only start the screen, so no result comes back.
                context.startActivity(intent);
            }

        }

        @Override
        public void requestResetDialerPackage() {
            Context context = AndroidUtil.getContext();
            Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
            // Asks to make the saved dialer default again, or the expected system dialer if none
            // was saved. There is nothing to ask for once that dialer is gone.
            ApplicationInfo dialer = API.getDefaultDialerInfo();
            if (dialer == null) return;
            intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, dialer.packageName);
            if (context instanceof Activity) {
                ((Activity)context).startActivityForResult(intent, REQUEST_CODE_CHANGE_DIALER);
            } else {
                context.startActivity(intent);
            }

        }

    }

    @TargetApi(26)
    private static class Api26 extends Api23 {
        @SuppressLint({"missingPermission"})
        @Override
        public void acceptRingingCall() {
            TelecomManager telecomManager = AndroidUtil.getSystemService(Context.TELECOM_SERVICE);
            // From API 26 a ringing call is answered only if the telecom service exists and
            // ANSWER_PHONE_CALLS is granted; otherwise nothing happens.
            if (telecomManager != null && AndroidUtil.checkPermission(Manifest.permission.ANSWER_PHONE_CALLS)) {
                telecomManager.acceptRingingCall();
            }
        }
    }
}
