/*
 * Form widget for picking a file. The stored string is turned into a File by parseValue, and the
 * view shows that file's name or a no-file text. A tap starts a system content chooser filtered by
 * the MIME type from the spec, using the shared request code sRequestCode. setFileName shows a
 * path and records it as the new value.
 */
package cz.dorvezo.forms.widget;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.activity.Activity;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.ViewUtil;

import java.io.File;

public class FileWidget extends KeyedWidget {
    
    public static class Attributes extends KeyedWidget.Attributes {
        public static final String TYPE = "type";
    }
    
    private static final Log LOG = createLog(FileWidget.class);
    /**
     * Shared by every file widget; when it is -1, a tap replaces it with the hash of the tapped
     * widget's title before the chooser starts.
     */
    public static int sRequestCode;

    private TextView mFilename;
    @NonNull
    private String mType;
    
    public FileWidget(@Nullable Json.Dict dict) {
        super(LOG, dict);
        mType = AndroidUtil.coalesce(dict == null ? null : Types.getString(dict.get(Attributes.TYPE)), "*/*");
    }


    @Override
    public void load(@NonNull Storage storage) {
        super.load(storage);
        // Loading can happen before the view exists; mFilename is created only in createView, so
        // the label is refreshed only after that.
        if (viewCreated())
            showFileName((File) getValue());
    }

    @Nullable
    @Override
    protected Object parseValue(@Nullable String stored) {
        // A null or empty string means no file is chosen.
        return stored == null || stored.isEmpty() ? null : new File(stored);
    }

    @Nullable
    @Override
    protected View createView(@NonNull final Activity activity) {
        // Without a title no view is built, so the widget shows nothing.
        if (mTitle == null)
            return null;
        LinearLayout main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);

        TextView title = (TextView) createTitleView(activity);
        title.setText(mTitle);
        // The bottom padding is removed so that the file name sits directly under the title.
        title.setPadding(title.getPaddingLeft(), title.getPaddingTop(), title.getPaddingRight(), 0);
        main.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mFilename = ViewUtil.API.createTextView(activity, R.attr.settingsSelectStyle);
        showFileName((File) getValue());

        main.addView(mFilename);

        if (mDescription != null) {
            TextView description = (TextView) createDescriptionView(activity);
            description.setText(mDescription);
            main.addView(description);
            description.setEnabled(false);
        }

        main.setOnClickListener((v) -> {
            // Read-only widgets ignore taps.
            if (mReadOnly)
                return;
            if (sRequestCode == -1)
                sRequestCode = getTitle().hashCode();
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(mType);
            activity.startActivityForResult(intent, FileWidget.sRequestCode);
        });

        return main;
    }

    public void setFileName(File absolutePath) {
        showFileName(absolutePath);
        valueChanged(absolutePath);
    }
    
    /**
     * Dereferences mFilename, so it must only be called after createView has run.
     */
    public void showFileName(File relativePath) {
        if (relativePath == null) {
            mFilename.setText(AndroidUtil.getString(R.string.no_file));
        }
        else {
            mFilename.setText(relativePath.getName());
        }
    }
}
