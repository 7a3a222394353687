/*
 * Full-screen dialog that names a permission and offers the hosting activity two choices.
 * newInstance stores the prohibited flag and the request code in the fragment arguments, so they
 * survive re-creation. onCreateView reads them back, fills the texts and wires both buttons to the
 * activity's Listener, and each button dismisses the dialog after its callback. When the
 * permission is prohibited, the description gains an extra sentence and the right button opens
 * settings instead of retrying.
 */
package cz.dorvezo.softphone.wizard;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.GsmCallUtil;

public class ClarificationDialog extends DialogFragment{
    protected static final String KEY_PROHIBITED = "isProhibited";
    protected static final String KEY_REQUEST_CODE = "requestCode";

    /**
     * Set in onAttach from the hosting context, which must implement Listener or the cast throws
     * ClassCastException.
     */
    Listener mListener;

    public interface Listener {
        void onClarificationContinue();
        void onClarificationRetry();
        void onClarificationSettings();
    }

    public static ClarificationDialog newInstance(boolean isProhibited, int requestCode) {
        ClarificationDialog fragment = new ClarificationDialog();

        Bundle arguments = new Bundle();
        arguments.putBoolean(KEY_PROHIBITED, isProhibited);
        arguments.putInt(KEY_REQUEST_CODE, requestCode);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (Listener) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View clarificationView = inflater.inflate(R.layout.wizard_clarification, container, false);
        boolean isProhibited = false;
        // Defaults used when the fragment was created without arguments.
        int requestCode = -1;

        if (getArguments() != null) {
            isProhibited = getArguments().getBoolean(KEY_PROHIBITED);
            requestCode = getArguments().getInt(KEY_REQUEST_CODE);
        }

        TextView textLabel = clarificationView.findViewById(R.id.title);
        TextView descriptionLabel = clarificationView.findViewById(R.id.description);
        Button leftButton = clarificationView.findViewById(R.id.left);
        Button rightButton = clarificationView.findViewById(R.id.right);

        textLabel.setText(AndroidUtil.getString(R.string.wizard_clarification_title));

        String permissionName = getPermissionName(requestCode);
        String descriptionText = AndroidUtil.getString(R.string.wizard_clarification_description, permissionName);
        descriptionLabel.setText(descriptionText);

        leftButton.setOnClickListener(v -> {
            mListener.onClarificationContinue();
            dismiss();
        });

        rightButton.setOnClickListener(v -> {
            mListener.onClarificationRetry();
            dismiss();
        });

        // Runs after the default wiring, so a prohibited permission extends the description and
        // replaces the right button's listener; setOnClickListener keeps only the last listener,
        // so onClarificationRetry cannot be reached then.
        if (isProhibited) {
            descriptionText += "\n" + AndroidUtil.getString(R.string.wizard_clarification_description_prohibited);
            descriptionLabel.setText(descriptionText);
            rightButton.setText(R.string.settings);

            rightButton.setOnClickListener(v -> {
                mListener.onClarificationSettings();
                dismiss();
            });
        }

        return clarificationView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Runs after super.onStart, once the dialog window exists, to stretch it over the
            // whole screen; getDialog is null when the fragment is shown as a plain embedded
            // fragment.
            dialog.getWindow().setLayout(width, height);
        }
    }

    /**
     * Maps a request code from the wizard or from GsmCallUtil to a localized permission name; any
     * other code leaves the name as "".
     */
    private String getPermissionName(int requestCode) {
        String permissionName = "";

        switch (requestCode) {
            case WelcomeWizardActivity.REQUEST_CODE_PHONE:
                permissionName = getString(R.string.form_permissions_phone);
                break;
            case WelcomeWizardActivity.REQUEST_CODE_CONTACTS:
                permissionName = getString(R.string.form_permissions_contacts);
                break;
            case WelcomeWizardActivity.REQUEST_CODE_MICROPHONE:
                permissionName = getString(R.string.form_permissions_microphone);
                break;
            case GsmCallUtil.REQUEST_CODE_CHANGE_DIALER:
                permissionName = getString(R.string.form_permissions_dialer);
                break;
            default:
                break;
        }

        return permissionName;
    }
}
