/*
 * Shows a list of apps that can place a call to the number in the launching intent's data, then
 * hands the call to the app the user picks. onCreate requests CALL_PHONE. Only a grant starts a
 * background task, which queries activities for the custom call action, adds the system default
 * dialer, sorts by display name and builds the adapter, while a progress dialog is shown. The
 * click handler indexes mAppList, the list the adapter displays. Picking the default dialer dials
 * over GSM. Any other choice gets an ACTION_CALL intent restricted to that package.
 */
package cz.dorvezo.softphone.call;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.telecom.TelecomManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.softphone.content.receiver.OutgoingCallReceiver;
import cz.dorvezo.util.GsmCallUtil;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OutgoingCallDialog extends Activity implements Permission.OnResult {

    /**
     * mPackageManager is set in onCreate before the permission request, so the background task can
     * rely on it. mAppList is filled on the worker thread and later read by the click handler.
     */
    private PackageManager mPackageManager = null;
    private List<ApplicationInfo> mAppList = null;
    private ApplicationAdapter mListadapter = null;
    private ListView mListView;
    private ProgressDialog mProgress = null;
    private boolean mIsNativeCall;

    /**
     * Loading starts only after CALL_PHONE is granted. Any other status closes the activity
     * without showing a list.
     */
    @Override
    public void onPermission(@NonNull String action, @NonNull Permission.Status status) {
        if (status == Permission.Status.Granted) {
            new LoadApplications().execute();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_outgoing_call_dialog);
        this.mPackageManager = getPackageManager();
        mListView = findViewById(R.id.appList);
        // This activity is passed as the callback, so the result arrives in onPermission.
        Permission.fromStrings(Manifest.permission.CALL_PHONE).request(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A progress dialog that is still showing is dismissed when the activity stops, for
        // example when it finishes before loading ends.
        if( mProgress != null && mProgress.isShowing() ){
            mProgress.dismiss();
        }
    }

     /**
      * onPreExecute shows the progress dialog on the UI thread. doInBackground fills mAppList and
      * builds the adapter off it. onPostExecute binds the adapter and dismisses the dialog.
      */
     private class LoadApplications extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            getAvailableApplicationList();
            // The adapter is built even when nothing resolved and mAppList is still null. Its
            // getCount and getItem treat a null list as empty.
            mListadapter = new ApplicationAdapter(OutgoingCallDialog.this, R.layout.app_list_row, mAppList);
            return null;
        }

        /**
         * From the list of available application in the device, it’s identifying and keeping
         * those Application which is supposed to be a Dialer Application. Set the GSM
         * default system application to the list.
         */
        private void getAvailableApplicationList() {
            PackageManager packageManager = mPackageManager;
            Intent intent = new Intent("cz.dorvezo.softphone.ACTION_CALL");
            // Only activities that match with the default category are returned for the custom
            // action.
            List<ResolveInfo> availableActivities = mPackageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // With no match, mAppList keeps its previous value, null on a first run, and the
            // default dialer is not added either.
            if (availableActivities != null && availableActivities.size() > 0) {
                mAppList = new ArrayList<ApplicationInfo>();
                for (ResolveInfo ri : availableActivities) {
                    mAppList.add(ri.activityInfo.applicationInfo);
                }
                // The dialer is added before sorting, so it lands in display-name order with the
                // other apps.
                setDefaultLauncherActivity();
                Collections.sort(mAppList, new ApplicationInfo.DisplayNameComparator(mPackageManager));
            }
        }

        /**
         * Set default launcher activity to the list.
         */
        private void setDefaultLauncherActivity(){
            // Needs the launching intent to carry a data URI. The scheme-specific part is the
            // number, e.g. "123" for tel:123.
            ApplicationInfo defaultSystemDialerApplicationInfo = GsmCallUtil.getDefaultSystemDialerApplicationInfo(OutgoingCallDialog.this.getIntent().getData().getSchemeSpecificPart());
            if (defaultSystemDialerApplicationInfo != null){
                mAppList.add(defaultSystemDialerApplicationInfo);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            setListAdapter(mListadapter);
            // mProgress is always set here, because onPreExecute runs before this method.
            if( mProgress.isShowing() ){
                mProgress.dismiss();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            mProgress = ProgressDialog.show(OutgoingCallDialog.this, null,
                    Util.getFontSpannableString( getString(R.string.loading_app_info) ));
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
     }

    /**
     * Binds each ApplicationInfo to an app_list_row row showing its label and icon. Item ids are
     * simply positions.
     */
    public class ApplicationAdapter extends ArrayAdapter<ApplicationInfo> {
        private List<ApplicationInfo> mAppsList = null;
        private Context mContext;
        private PackageManager packageManager;

        public ApplicationAdapter(Context context, int textViewResourceId, List<ApplicationInfo> appsList) {
            super(context, textViewResourceId, appsList);
            mContext = context;
            mAppsList = appsList;
            packageManager = mContext.getPackageManager();
        }

        @Override
        public int getCount() {
            return ((null != mAppsList) ? mAppsList.size() : 0);
        }

        @Override
        public ApplicationInfo getItem(int position) {
            return ((null != mAppsList) ? mAppsList.get(position) : null);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // A recycled convertView is reused, and a row is inflated only when none is supplied.
            if (null == view) {
                LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.app_list_row, null);
            }

            ApplicationInfo data = mAppsList.get(position);
            if (null != data) {
                TextView appName = view.findViewById(R.id.app_name);
                ImageView iconview = view.findViewById(R.id.app_icon);
                // Label and icon are loaded through the package manager each time a row is bound.
                appName.setText(data.loadLabel(packageManager));
                iconview.setImageDrawable(data.loadIcon(packageManager));
            }
            return view;
        }
     }

    private void setListAdapter(ApplicationAdapter adapter) {
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            // The activity is finished as soon as the user chooses an application,
            // so it does not stay in the history or in recent apps.
            finish();

            // The position maps directly to mAppList, because the adapter was created from that
            // same list after it was sorted.
            String packageName = mAppList.get(position).packageName;

            // getDefaultDialerPackage() is available from API level 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                TelecomManager tm = AndroidUtil.getSystemService(Context.TELECOM_SERVICE);
                String defaultDialer = tm.getDefaultDialerPackage();
                // When the chosen package is the system default dialer, the number is dialled over
                // GSM directly instead of through a CALL intent. The ignore-next-call broadcast is
                // sent first. There may be no default dialer.
                if ( packageName.equals( defaultDialer )) {
                    OutgoingCallReceiver.sendIgnoreNextCallBroadcast();
                    GsmCallUtil.dialGsm(getIntent().getData().getSchemeSpecificPart());
                    return;
                }
            }

            // The ignore-next-call broadcast is skipped only when the user picks this app itself.
            if(!packageName.equals(AndroidUtil.getApplicationContext().getPackageName()))
                OutgoingCallReceiver.sendIgnoreNextCallBroadcast();

            // finish() only schedules the close, so the intent below is still started from this
            // activity. FLAG_ACTIVITY_NEW_TASK starts the target in a task of its own.
            Intent newIntent = new Intent();
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            newIntent.setAction(Intent.ACTION_CALL);
            // The original data URI is passed on unchanged, and setPackage limits resolution to
            // the chosen app.
            newIntent.setData(getIntent().getData());
            newIntent.setPackage(packageName);
            startActivity(newIntent);
        });
    }
}
