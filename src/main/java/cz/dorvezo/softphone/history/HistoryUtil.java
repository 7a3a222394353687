package cz.dorvezo.softphone.history;

import android.app.AlertDialog;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.util.Utils;

import java.util.ArrayList;

/**
 * Some purely static, not-quite-part-of-layout-classes related
 * functions for the Calls details.
 *
 */
public class HistoryUtil {
    /**
     * Tries to call the number from using same account as is in history.
     * If that account is not available, shows dialog for call back using default account
     *
     * @param accountId Account to use call
     */
    public static void callUsingSameAccount(@NonNull String accountId,
                                            @NonNull String transportUri,
                                            @NonNull DialActionSet actionSet) {
        // A null account means it was deleted. A disabled account also leads to the dialog instead
        // of a call.
        AccountXml account = Instance.Registration.getAccount(accountId);
        // Account has been deleted or disabled
        if (account == null || !Instance.Registration.isAccountEnabled(accountId)) {
            displayAccountDisabledDialog(account, transportUri , actionSet);
        } else {
            Utils.performCallFromAccount(transportUri, actionSet, "history", null, accountId);
        }
    }

    /**
     * Displays dialog when user tries to call back using same account as was used for call,
     * but account is disabled or deleted
     * @param disableAccount the account which was disabled or null if it was deleted
     */
    public static void displayAccountDisabledDialog(@Nullable AccountXml disableAccount,
                                                     @NonNull String transportUri,
                                                      @NonNull DialActionSet actionSet) {
        AccountXml defaultAccount = Instance.Registration.getDefaultAccount();

        // Without a default account there is nothing to fall back to, so only a toast is shown.
        if (defaultAccount == null) {
            Utils.displayNoAccountToast();
            return;
        }

        String defaultAccountTitle = defaultAccount.getString("title");

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AndroidUtil.getContext());

        // A deleted account names only the default account. A disabled one also names the disabled
        // account's title.
        if (disableAccount == null)
            dialogBuilder.setMessage(AndroidUtil.getString(R.string.call_back_account_unavailable, defaultAccountTitle));
        else
            dialogBuilder.setMessage(AndroidUtil.getString(R.string.call_back_account_disabled, defaultAccountTitle, disableAccount.getString("title")));

        // The dialog cannot be dismissed without choosing. OK dials through performCallAction,
        // which is given no account id.
        dialogBuilder.setCancelable(false)
                .setPositiveButton(
                        AndroidUtil.getString(R.string.ok),
                        (dialogInterface, i) -> Utils.performCallAction(transportUri, actionSet, "History", null))
                .setNegativeButton(AndroidUtil.getString(R.string.cancel), null)
                .create()
                .show();
    }

    /**
     * Returns the distinct, non-null account names in group order. For example, accounts A, B, A,
     * null give [A, B].
     */
    protected static ArrayList<String> getHistoryGroupAccounts(HistoryGroup group) {
        ArrayList<String> accounts = new ArrayList<>();
        for (CallEvent e : group) {
            String accountName = e.getAccountName();
            if (accountName != null && !accounts.contains(accountName)) {
                accounts.add(accountName);
            }
        }
        return accounts;
    }
}
