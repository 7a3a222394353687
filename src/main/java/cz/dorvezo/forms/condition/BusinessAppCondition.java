/*
 * Form condition that holds only while the isBusiness setting of the softphone GUI context equals
 * 1; the setting is read again on each evaluation.
 */
package cz.dorvezo.forms.condition;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

public class BusinessAppCondition extends Condition {
    public BusinessAppCondition(@Nullable Json.Dict dict) {
        super(dict);
    }

    @Override
    protected boolean evaluate() {
        return SoftphoneGuiContext.instance().isBusiness.get() == 1;
    }

    /**
     * No form item affects this setting, so binding does nothing.
     */
    @Override
    public void bind(@NonNull Item item) {

    }
}
