/*
 * Form condition that is true when Util reports video enabled on any account, checked again at
 * each evaluation; it binds to no form item.
 */
package cz.dorvezo.forms.condition;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;
import cz.dorvezo.util.Util;

public class VideoEnabledCondition extends Condition {
    public VideoEnabledCondition(@Nullable Json.Dict dict) {
        super(dict);
    }

    @Override
    protected boolean evaluate() {
        return Util.isAnyAccountVideoEnabled();
    }

    @Override
    public void bind(@NonNull Item item) {

    }
}
