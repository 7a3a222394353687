/*
 * Form condition that is true when the device has a default NFC adapter, looked up through the
 * application context on every evaluation.
 */
package cz.dorvezo.forms.condition;

import android.nfc.NfcAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;

public class NfcAvailableCondition extends Condition {

    public NfcAvailableCondition(@Nullable Json.Dict dict) {
        super(dict);
    }

    @Override
    protected boolean evaluate() {
        // getDefaultAdapter returns null on devices without NFC hardware, which makes the
        // condition false.
        return NfcAdapter.getDefaultAdapter(AndroidUtil.getContext()) != null;
    }

    @Override
    public void bind(@NonNull Item item) {

    }
}
