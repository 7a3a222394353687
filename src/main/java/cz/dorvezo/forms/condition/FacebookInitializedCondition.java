/*
 * Form condition that is true once the Facebook SDK reports itself initialized; the SDK is asked
 * on each evaluation and no form item is watched, so bind does nothing.
 */
package cz.dorvezo.forms.condition;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.facebook.FacebookSdk;

import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;

public class FacebookInitializedCondition extends Condition {

    public FacebookInitializedCondition(@Nullable Json.Dict dict) {
        super(dict);
    }

    @Override
    protected boolean evaluate() {
        return FacebookSdk.isInitialized();
    }

    @Override
    public void bind(@NonNull Item item) {

    }
}
