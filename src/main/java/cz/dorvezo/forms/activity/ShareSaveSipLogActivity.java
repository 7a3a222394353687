/*
 * Lets the user either upload the text of the most recent SIP log screen to a server or save it to
 * a file, with the choice made by an intent extra when the activity is created. For sending, a
 * prompt collects a description, SendLogListener passes it to postSipLog, and ShareLogTask shows a
 * progress dialog, POSTs the text on a worker thread and picks the success or error dialog from
 * the HTTP status. For saving, SaveListener requests external storage write permission, writes the
 * log as UTF-8 to the typed path, and shows a done, error or permission-error dialog. The result
 * dialogs finish the activity when they are dismissed, so each run handles one action. mDialog and
 * mFilename are shared between these listeners and tasks and the dialogs built in onCreateDialog.
 */
package cz.dorvezo.forms.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

public class ShareSaveSipLogActivity extends cz.dorvezo.app.Activity {
    public static String SIP_LOG_URL = "https://logs.example/SIPLog/upload.php";
    private static final Log LOG = new Log(ShareSaveSipLogActivity.class);
    private static final int SEND_DIALOG = 1;
    private static final int SAVE_DIALOG = 2;
    private static final int POST_OK_DIALOG = 3;
    private static final int POST_ERROR_DIALOG = 4;
    private static final int SAVE_DONE_DIALOG = 7;
    private static final int SAVE_ERROR_DIALOG = 8;
    private static final int SAVE_PERMISSION_ERROR_DIALOG = 9;

    /**
     * Progress dialog created by ShareLogTask.onPreExecute; it stays null until the first upload,
     * and either onPostExecute or onStop dismisses it.
     */
    private ProgressDialog mDialog;

    /**
     * Path last typed in the save prompt; it is set before the done and error dialogs are shown
     * because both put it into their messages.
     */
    private String mFilename;

    @NonNull
    private String getFullText()
    {
        // Takes the text from the most recently created SipLogActivity, so that activity must
        // exist before either action runs.
        return cz.dorvezo.app.Activity.getLast(SipLogActivity.class).getFullText();
    }

    /**
     * Any action_state other than 2 or 4 shows no dialog, and that includes a missing extra, which
     * reads as 0.
     */
    @Override
    @MainThread
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // action_state 2 sends the log, 4 saves it to a file
        if (getIntent().getIntExtra("action_state", 0) == 2)
            showDialog(SEND_DIALOG);
        else if (getIntent().getIntExtra("action_state", 0) == 4)
            showDialog(SAVE_DIALOG);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The upload task can outlive this stop, which is why onPostExecute checks isShowing
        // before dismissing again.
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
    }

    public void postSipLog(@NonNull String description)
    {
        // The body is the description, a newline, a dashed separator line and then the full log;
        // for example "no audio" gives "no audio\n----…\n" followed by the log. Call it on the
        // main thread, since the task's onPreExecute builds a dialog.
        new ShareLogTask().execute(description + "\n" + "------------------------------------------------------------\n" + getFullText());
    }

    @Override
    @MainThread
    protected Dialog onCreateDialog(int id) {
        // Each id maps to one dialog built here on the first showDialog request; unknown ids fall
        // through to the superclass.
        switch (id) {
            case ShareSaveSipLogActivity.SEND_DIALOG: {
                SendLogListener listener = new SendLogListener();

                // Cancelling by button or back finishes the activity; the Send button hands off to
                // SendLogListener, whose EditText becomes the dialog's content view.
                AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.description)
                    .setMessage(R.string.please_enter_description)
                    .setPositiveButton(getResources ().getString (R.string.send), listener)
                    .setNegativeButton(getResources ().getString (R.string.cancel), (dialog1, which) -> {
                        finish();
                    })
                    .setView(listener.edit)
                    .setOnCancelListener(dialog1 -> {
                        finish();
                    })
                    .create();
                ViewUtil.setDialogShowListener(dialog);
                return dialog;
            }
            case ShareSaveSipLogActivity.SAVE_DIALOG: {
                SaveListener listener = new SaveListener();

                // Built like the send prompt, but the positive button runs SaveListener, and that
                // listener's pre-filled EditText is the input.
                AlertDialog dialog = new AlertDialog.Builder(this)
                                .setTitle(R.string.save)
                                .setMessage(R.string.please_enter_filename)
                                .setPositiveButton(getResources ().getString (R.string.save), listener)
                                .setNegativeButton(getResources ().getString (R.string.cancel), (dialog1, which) -> {
                                    finish();
                                })
                                .setView(listener.edit)
                                .setOnCancelListener(dialog1 -> {
                                    finish();
                                })
                                .create();
                ViewUtil.setDialogShowListener(dialog);
                return dialog;
            }
            case ShareSaveSipLogActivity.POST_OK_DIALOG:
            {
                // The OK button has no listener of its own and only dismisses, so the dismiss
                // listener ends the activity however this dialog is closed.
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.post_log_success_title)
                        .setMessage(R.string.post_log_success)
                        .setPositiveButton(getResources ().getString (R.string.ok), null)
                        .setOnDismissListener(dialogInterface -> {
                            finish();
                        })
                        .create();
                ViewUtil.setDialogShowListener(dialog);
                return dialog;
            }
            case ShareSaveSipLogActivity.POST_ERROR_DIALOG:
            {
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.post_log_failed_title)
                        .setMessage(AndroidUtil.getString (
                                R.string.post_log_failed,
                                GuiContext.instance().supportEmail.get()
                        ))
                        .setPositiveButton(getResources ().getString (R.string.ok), null)
                        .setOnDismissListener(dialogInterface -> {
                            finish();
                        })
                        .create();
                ViewUtil.setDialogShowListener(dialog);
                return dialog;
            }
            case ShareSaveSipLogActivity.SAVE_DONE_DIALOG:
            {
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.saved)
                        .setMessage(String.format(getString(R.string.save_log_done), mFilename))
                        .setPositiveButton(getResources ().getString (R.string.ok), null)
                        .setOnDismissListener(dialogInterface -> {
                            finish();
                        })
                        .create();
                ViewUtil.setDialogShowListener(dialog);
                return dialog;
            }
            case ShareSaveSipLogActivity.SAVE_ERROR_DIALOG:
            {
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage(String.format(getString(R.string.save_log_error), mFilename))
                        .setPositiveButton(getResources ().getString (R.string.ok), null)
                        .setOnDismissListener(dialogInterface -> {
                            finish();
                        })
                        .create();
                ViewUtil.setDialogShowListener(dialog);
                return dialog;
            }
            case ShareSaveSipLogActivity.SAVE_PERMISSION_ERROR_DIALOG:
            {
                // This dialog cannot be cancelled, so the user must pick Retry or Cancel. Retry
                // dismisses it and reopens the save prompt on the main handler 100 ms later, and
                // pressing Save there requests the permission again.
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setCancelable(false)
                        .setMessage(String.format(getString(R.string.save_log_permission_error)))
                        .setPositiveButton(getResources ().getString (R.string.retry), (dialog1, which) -> {
                            dialog1.dismiss();
                            AndroidUtil.handler.postDelayed(() -> {
                                showDialog(SAVE_DIALOG);
                            }, 100);
                        })
                        .setNegativeButton(getResources ().getString (R.string.cancel), (dialog1, which) -> {
                            finish();
                        })
                        .create();
                ViewUtil.setDialogShowListener(dialog);
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Owns the EditText that the send prompt shows. On click it posts whatever was typed,
     * including an empty description.
     */
    public class SendLogListener implements DialogInterface.OnClickListener {

        public final EditText edit = new EditText(ShareSaveSipLogActivity.this);

        @Override
        @MainThread
        public void onClick(@NonNull DialogInterface dialog, int whichButton) {
            dialog.dismiss();
            postSipLog(edit.getText().toString());
        }
    }
    /**
     * Owns the save prompt's EditText, which starts out as sip.txt in the external storage root.
     */
    public class SaveListener implements DialogInterface.OnClickListener {

        public final EditText edit = new EditText(ShareSaveSipLogActivity.this);

        SaveListener() {
            edit.setTypeface(Application.instance().getDefaultFont());
            edit.setText(new File(Environment.getExternalStorageDirectory(), "sip.txt").getPath());
        }

        @Override
        @MainThread
        public void onClick(@NonNull DialogInterface dialog, int whichButton) {
            // The permission is requested on every Save press, and the write happens only inside
            // the result callback; any status other than Granted, whether temporary or permanent
            // denial, leads to the retry dialog.
            Permission.fromStrings(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            ).request((permission1, status) -> {
                if (status != Permission.Status.Granted) {
                    showDialog(SAVE_PERMISSION_ERROR_DIALOG);
                    return;
                }
                mFilename = edit.getText().toString();

                try {
                    // Opening the stream creates or truncates the file. Any failure, such as a
                    // missing directory or a write error, is caught below and shows the error
                    // dialog instead.
                    File f = new File(mFilename);
                    FileOutputStream os = new FileOutputStream(f);
                    try {
                        os.write(getFullText().getBytes("UTF-8"));
                    }
                    finally {
                        if (Collections.singletonList(os).get(0) != null)
                            os.close();
                    }
                    // Reached only after the write and close finished without an exception.
                    showDialog(SAVE_DONE_DIALOG);
                } catch (Exception e) {
                    e.printStackTrace();
                    showDialog(SAVE_ERROR_DIALOG);
                }
            });
        }
    }

    /**
     * Takes the composed text as its single parameter and produces true only when the server
     * answers HTTP 200.
     */
    private class ShareLogTask extends AsyncTask<String, Void, Boolean> {
        private String userAgent;

        @Override
        @MainThread
        protected void onPreExecute() {
            // The user agent is read here on the main thread and sent as a header later from the
            // worker thread.
            userAgent = GuiContext.instance().userAgent.get();

            mDialog = new ProgressDialog(ShareSaveSipLogActivity.this);
            mDialog.setMessage(Util.getFontSpannableString(getString(R.string.post_log_sending)));
            mDialog.setIndeterminate(true);
            // Not cancelable, so the user waits for the upload to finish.
            mDialog.setCancelable(false);
            mDialog.show();

            super.onPreExecute();
        }

        @Override
        @MainThread
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);

            // onStop may already have dismissed the dialog.
            if (mDialog.isShowing())
                mDialog.dismiss();
            // Both result dialogs finish the activity when dismissed.
            showDialog(result ? POST_OK_DIALOG : POST_ERROR_DIALOG);
        }

        @Override
        @WorkerThread
        protected Boolean doInBackground(String... strings) {
            // Stays false when any step below throws.
            Boolean result = false;

            HttpURLConnection connection = null;
            try {
                URL url = new URL(SIP_LOG_URL);
                connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "text/plain");
                connection.setRequestProperty("User-Agent", userAgent);
                connection.setDoOutput(true);
                connection.setInstanceFollowRedirects(true);

                // The body is encoded with the platform default charset. Its byte length fixes the
                // streamed Content-Length, so exactly these bytes must be written; for example
                // "abc" gives 3.
                byte[] body = strings[0].getBytes();
                connection.setFixedLengthStreamingMode(body.length);

                OutputStream output = connection.getOutputStream();
                output.write(body);

                // Reading the response code completes the request. Only 200 counts as success, so
                // 201 or 204 also leads to the error dialog.
                int status = connection.getResponseCode();
                LOG.info("Post result: %d", status);
                result = status == HttpURLConnection.HTTP_OK;

            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                // Disconnects on both success and failure once a connection was opened.
                if (Collections.singletonList(connection).get(0) != null)
                    connection.disconnect();
            }

            return result;
        }
    }
}
