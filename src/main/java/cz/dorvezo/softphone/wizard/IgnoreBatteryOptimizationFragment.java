/*
 * Wizard step that asks the system to exempt this app from battery optimizations. It is shown only
 * on Android 6.0 and later, while the app is not yet exempt. onAgree opens the system request
 * screen for this package, with a progress dialog covering the wait, and the wizard advances from
 * onActivityResult once that screen returns. The dialog is created in onActivityCreated and
 * dismissed in onStop.
 */
package cz.dorvezo.softphone.wizard;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.Util;

public class IgnoreBatteryOptimizationFragment extends WizardFragment {
    private ProgressDialog dialog;

    public IgnoreBatteryOptimizationFragment() {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_TITLE, R.string.wizard_battery_optimization_title);
        bundle.putString(KEY_TEXT, AndroidUtil.getString(R.string.wizard_ignore_battery_optimizations, AndroidUtil.getString(R.string.app_name)));
        bundle.putInt(KEY_IMAGE, R.drawable.form_battery_optimization);
        setArguments(bundle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dialog = new ProgressDialog(getActivity());
    }

    @Override
    protected boolean shouldBeShown() {
        PowerManager powerManager = (PowerManager) AndroidUtil.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // The API level is tested first, so && skips isIgnoringBatteryOptimizations, which exists
        // only from API 23, on older devices.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !powerManager.isIgnoringBatteryOptimizations(AndroidUtil.getApplicationContext().getPackageName());
    }

    @Override
    protected boolean onAgree() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // Builds the opaque URI package:<package name>, which names this app to the request
            // screen.
            intent.setData(new Uri.Builder().scheme("package").opaquePart(getActivity().getPackageName()).build());

            // If no activity handles the intent, nothing is shown or started and the wizard goes
            // on at once.
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                dialog.setTitle(Util.getFontSpannableString(getString(R.string.loading_next_screen)));
                dialog.setMessage(Util.getFontSpannableString(getString(R.string.please_wait)));
                dialog.show();
                // onActivityResult ignores the request code and the result, so any answer, granted
                // or refused, moves the wizard to the next step.
                startActivityForResult(intent, 101);
            } else {
                return true;
            }
        }

        // False means the wizard waits, here for onActivityResult; below API 23 nothing is
        // started, though shouldBeShown keeps the step hidden there.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ((WelcomeWizardActivity)getActivity()).next();
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStop runs once the request screen covers the wizard, so the progress dialog only
        // bridges the time until that screen appears.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
