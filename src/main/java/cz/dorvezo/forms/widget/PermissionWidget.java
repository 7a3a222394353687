/*
 * Settings row that asks the user to grant one Android permission named in the spec. If the
 * permission is already granted the row is built hidden; otherwise it shows a title, a description
 * and a grant button. Notification policy access is granted in system settings rather than through
 * a runtime prompt. For it, the widget opens that settings screen and registers a lifecycle
 * callback that checks again on the next activity resume. Other permissions go through the
 * Permission request API. In both cases a grant is reported as valueChanged(true), which goes
 * through the base class and then hides the row.
 */
package cz.dorvezo.forms.widget;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.ViewUtil;

public class PermissionWidget extends ButtonWidget {
    
    public static class Attributes extends KeyedWidget.Attributes {
        public static final String PERMISSION = "permission";
    }

    private static final Log LOG = createLog(PermissionWidget.class);
    @Nullable
    protected String mPermission;

    public PermissionWidget(@Nullable Json.Dict dict) {
        super(dict);
        mPermission = dict == null ? null : Types.getString(dict.get(Attributes.PERMISSION));
    }

    @Nullable
    @Override
    protected View createView(@NonNull cz.dorvezo.forms.activity.Activity activity) {
        // Without a permission name no view is built.
        if (TextUtils.isEmpty(mPermission)) {
            LOG.error("No permission provided");
            return null;
        }

        final LinearLayout parent = createParentLayout(activity);

        // When the permission is already granted, the layout is still returned but with GONE
        // visibility, so it takes no space.
        if (checkPermission()){
            parent.setVisibility(View.GONE);
            return parent;
        }

        parent.setOrientation(LinearLayout.VERTICAL);

        final RelativeLayout parentTopPart = new RelativeLayout(activity);
        final int parentLayoutVerticalPadding = AndroidUtil.getDimension(R.dimen.parent_layout_top_padding);
        parentTopPart.setPadding(0, parentLayoutVerticalPadding, 0, parentLayoutVerticalPadding);
        parentTopPart.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final Button button = ViewUtil.API.createButton(activity, R.attr.settingsPermissionButtonStyle);
        button.setText(AndroidUtil.getString(R.string.form_permissions_grant));
        button.setTag(this);
        ViewUtil.API.setElevation(button, AndroidUtil.getDimension(R.dimen.permission_button_elevation));

        button.setOnClickListener(v -> {
            requestPermission();
        });
        final RelativeLayout.LayoutParams ruleEndParam = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ruleEndParam.addRule(RelativeLayout.ALIGN_PARENT_END);
        ruleEndParam.addRule(RelativeLayout.ALIGN_BASELINE);
        ruleEndParam.addRule(ViewUtil.API.getRuleParentEnd()); //Pointing to alignParentRight or alignParentEnd depending on the API version
        parentTopPart.addView(button, ruleEndParam);

        final View title = createTitleView(activity, R.attr.settingsPermissionTitleTextStyle);
        if (title != null) {
            final RelativeLayout.LayoutParams rule = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rule.addRule(ViewUtil.API.getRuleParentStart());
            rule.addRule(RelativeLayout.ALIGN_BASELINE);
            parentTopPart.addView(title, rule);
        }
        parent.addView(parentTopPart);

        final View description = createDescriptionView(activity);
        if (description != null) {
            final RelativeLayout.LayoutParams ruleEnd = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            ruleEnd.addRule(ViewUtil.API.getRuleParentStart());
            if (title != null)
                ruleEnd.addRule(RelativeLayout.BELOW, title.getId());
            parent.addView(description, ruleEnd);
        }

        return parent;
    }

    @Override
    protected void valueChanged(@NonNull Object value) {
        super.valueChanged(value);
        // Every value change checks the permission again and hides the row once it is granted.
        if (!TextUtils.isEmpty(mPermission) && checkPermission()) {
            hideView();
        }
    }

    private void requestPermission() {
        // Below API 23 a tap on this permission does nothing, since the settings screen for
        // notification policy access only exists from API 23 on.
        if (Manifest.permission.ACCESS_NOTIFICATION_POLICY.equals(mPermission)) {
            if (Build.VERSION.SDK_INT >= 23) {
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                cz.dorvezo.app.Activity current = cz.dorvezo.forms.activity.Activity.getLast();
                // The callback is registered before leaving the app, so returning from settings
                // triggers a check in onActivityResumed.
                registerAppLifecycleCallback();
                // The settings screen is opened only from an active activity; the instruction
                // toast is shown either way.
                if (current.getState() == Instance.State.Active)
                    current.startActivity(intent);
                String appName = AndroidUtil.getString(R.string.app_name);
                AndroidUtil.toast(true, AndroidUtil.getString(R.string.notification_policy_permission_instruction, appName));
            }
        } else
            Permission.fromStrings(mPermission).request((s, status) -> {
                if (status == Permission.Status.Granted)
                    valueChanged(true);
            });
    }

    /**
     * Below API 23, notification policy access counts as granted.
     */
    private boolean checkPermission() {
        if (Manifest.permission.ACCESS_NOTIFICATION_POLICY.equals(mPermission))
            if (Build.VERSION.SDK_INT >= 23) {
                NotificationManager notificationManager = AndroidUtil.getSystemService(Context.NOTIFICATION_SERVICE);
                return notificationManager.isNotificationPolicyAccessGranted();
            } else return true;
        else return AndroidUtil.checkPermission(mPermission);
    }

    private void registerAppLifecycleCallback() {
        cz.dorvezo.app.Application application = cz.dorvezo.app.Application.instance();
        application.registerActivityLifecycleCallbacks(mLifecycleCallback);
    }

    /**
     * Runs once: it unregisters itself on the first resume of any activity, whether or not access
     * was granted.
     */
    private final Application.ActivityLifecycleCallbacks mLifecycleCallback = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity activity) {
            if (checkPermission()) {
                // The change is posted to the main handler with a 500 ms delay instead of being
                // applied inside the resume callback.
                AndroidUtil.handler.postDelayed(() -> valueChanged(true), 500);
            }
            cz.dorvezo.app.Application.instance().unregisterActivityLifecycleCallbacks(this);
        }
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
        @Override
        public void onActivityStarted(Activity activity) {  }
        @Override
        public void onActivityPaused(Activity activity) { }
        @Override
        public void onActivityStopped(Activity activity) {  }
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {  }
        @Override
        public void onActivityDestroyed(Activity activity) {  }
    };
}
