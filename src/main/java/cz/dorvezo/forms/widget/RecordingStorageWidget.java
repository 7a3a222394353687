/*
 * Select widget for the location where call recordings are stored. The choices external and
 * internal are stored as %recording(external)% and %recording(internal)%, and the custom choice
 * opens a dialog that asks for a directory path. A path that exists and is writable is saved in
 * GuiContext.recordingStorage and replaces the value and title of the custom entry. A bad path or
 * a cancel restores the previous value. getItemPositionByValue maps the stored forms back to the
 * option names so that the matching row is selected.
 */
package cz.dorvezo.forms.widget;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.forms.activity.Activity;
import cz.dorvezo.forms.activity.PreferencesActivity;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.ViewUtil;

import java.io.File;

public class RecordingStorageWidget extends SelectWidget {
    /**
     * Set in createView; the custom-path dialog uses it as its context, so createView must run
     * before the custom item is picked.
     */
    private PreferencesActivity mPreferencesActivity;
    /**
     * Value restored when the custom dialog is cancelled or given a bad path.
     */
    private Object mPreviousValue;
    /**
     * Index of the custom entry; it stays 0 if no option has the value custom.
     */
    private int mCustomItemIndex;



    public RecordingStorageWidget(@Nullable Json.Dict dict) {
        super(dict);
        // A stored value that does not start with % is a literal path, so the custom entry shows
        // it. Example: "/sdcard/rec" gives a custom row with that value and a title built from it.
        String custom = GuiContext.instance().recordingStorage.get();
        for (int i = 0; i < mValues.size(); i++) {
            if (mValues.get(i).asString().equalsIgnoreCase("custom")) {
                mCustomItemIndex = i;
                if (custom != null && !custom.startsWith("%")){
                    mValues.remove(mCustomItemIndex);
                    mValues.add(mCustomItemIndex, new Json(GuiContext.instance().recordingStorage.get()));
                    mTitles.remove(mCustomItemIndex);
                    mTitles.add(mCustomItemIndex, AndroidUtil.getString(R.string.custom_path, custom));
                }
            }
        }
    }

    @Override
    protected View createView(@NonNull final Activity activity) {
        mPreferencesActivity = (PreferencesActivity) activity;
        mPreviousValue = getValue();
        return super.createView(activity);
    }

    @Override
    protected void valueChanged(@NonNull final Object value) {
        String stringValue = getValueAsString(value);
        // Example: "internal" is saved as "%recording(internal)%", while a custom path is saved
        // unchanged.
        super.valueChanged("external".equals(stringValue) || "internal".equals(stringValue)? "%recording(" + stringValue + ")%": stringValue);
        mPreviousValue = value;
    }

    private String getValueAsString(@NonNull Object value) {
        if (value instanceof Json)
            return Types.getString((Json) value);
        // Anything that is not Json is cast to String, so other types throw ClassCastException.
        return (String)value;
    }

    @Override
    protected void onItemSelected(final int position) {

        // Choosing custom does not pass the position to the base class; the dialog buttons decide
        // the resulting value.
        if (position == mCustomItemIndex) {
            AlertDialog.Builder alert = new AlertDialog.Builder(mPreferencesActivity);
            final EditText input = new EditText(mPreferencesActivity);
            input.setTypeface(Application.instance().getDefaultFont());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.setMargins(Units.dp(10.0f), Units.dp(10.0f), Units.dp(10.0f), Units.dp(10.0f));
            input.setLayoutParams(lp);
            input.setMaxLines(1);
            input.setSingleLine();
            input.setText(GuiContext.instance().recordingStorage.get());
            alert.setView(input);
            alert.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
                String value = input.getText().toString();
                File dir = new File(value);
                // The directory must exist and be writable; otherwise a toast is shown and the
                // previous value and selection are restored.
                if (dir.exists() && dir.canWrite()) {
                    setCustomPath(value);
                } else {
                    Toast.makeText(mPreferencesActivity, R.string.invalid_recording_storage_path, Toast.LENGTH_SHORT).show();
                    valueChanged(mPreviousValue);
                    setSelectedValue();
                }
            });
            alert.setNegativeButton(R.string.cancel, (dialog, which) -> {
                dialog.cancel();
                valueChanged(mPreviousValue);
                setSelectedValue();
            });

            alert.setTitle(R.string.enter_path);
            AlertDialog alertDialog = alert.create();
            ViewUtil.setDialogShowListener(alertDialog);
            alertDialog.show();
        } else {
            // Choosing any other entry resets the custom row to the plain custom value and title,
            // so the list no longer offers the earlier path.
            mValues.remove(mCustomItemIndex);
            mValues.add(mCustomItemIndex, new Json("custom"));
            mTitles.remove(mCustomItemIndex);
            mTitles.add(mCustomItemIndex, AndroidUtil.getString(R.string.custom));
            super.onItemSelected(position);
        }
    }

    private void setCustomPath(String newPath) {
        // The path is saved before the list entry is replaced and the new value is reported.
        GuiContext.instance().recordingStorage.set(newPath);
        mValues.remove(mCustomItemIndex);
        mValues.add(mCustomItemIndex, new Json(newPath));
        mTitles.remove(mCustomItemIndex);
        mTitles.add(mCustomItemIndex, AndroidUtil.getString(R.string.custom_path, GuiContext.instance().recordingStorage.get()));
        valueChanged(newPath);
    }

    @Override
    protected int getItemPositionByValue(@Nullable Object value) {
        String stringValue = getValueAsString(value);
        // Stored forms are turned back into the option names before lookup; for example
        // %recording(external)% finds the external row.
        if (stringValue.equals("%recording(external)%"))
            stringValue = "external";
        else if (stringValue.equals("%recording(internal)%"))
            stringValue = "internal";
        return super.getItemPositionByValue(new Json(stringValue));
    }
}
