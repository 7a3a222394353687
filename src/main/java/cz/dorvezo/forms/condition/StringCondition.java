/*
 * Form condition that checks a theme string, looked up by the configured key, against a validator.
 * The validator comes from the method attribute; when that is absent but a value is given, an
 * equality validator on that value is used instead.
 */
package cz.dorvezo.forms.condition;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.Item;
import cz.dorvezo.forms.validator.EqualValidator;
import cz.dorvezo.forms.validator.Validator;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Types;

public class StringCondition extends Condition {
    protected Validator mMethod;
    protected String mKey;
    protected Json mValue;
    private static final Log LOG = createLog(StringCondition.class);

    public static class Attributes extends Condition.Attributes {
        public static final String METHOD = "method";
        public static final String KEY = "key";
        public static final String VALUE = "value";
    }

    public StringCondition(@Nullable Json.Dict dict) {
        super(dict);
        mMethod = Validator.inflate(dict == null ? null : dict.get(Attributes.METHOD));
        mKey = Types.getString(dict == null ? null : dict.get(Attributes.KEY));
        mValue = dict == null ? null : dict.get(Attributes.VALUE);
        // An explicit method takes precedence over value; with neither, an error is logged and the
        // condition always evaluates to false.
        if (mMethod == null && mValue != null)
            mMethod = new EqualValidator(mValue);
        if (mMethod == null)
            LOG.error("Invalid specification");
    }

    @Override
    protected boolean evaluate() {
        // A validator signals success by returning null, so a null result means the condition
        // holds.
        return mMethod != null && mMethod.validate(Theme.getStringByKey(mKey)) == null;
    }

    @Override
    public void bind(@NonNull Item item) {

    }
}
