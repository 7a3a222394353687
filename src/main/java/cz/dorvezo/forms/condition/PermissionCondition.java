/*
 * Form condition that holds while the Android permission named in its JSON spec is granted. Once
 * bound to a PermissionWidget it listens for that widget's value changes, re-checks the permission
 * on each change and reports the result through conditionChanged.
 */
package cz.dorvezo.forms.condition;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;
import cz.dorvezo.forms.widget.PermissionWidget;
import cz.dorvezo.forms.widget.Widget;
import cz.dorvezo.util.Types;

public class PermissionCondition extends Condition implements Widget.Listener {

    public static class Attributes extends Condition.Attributes {
        public static final String PERMISSION = "permission";
    }
    @Nullable
    private String mPermission;

    public PermissionCondition(@Nullable Json.Dict dict) {
        super(dict);
        if (dict != null)
            mPermission = Types.getString(dict.get(Attributes.PERMISSION));
    }

    @Override
    protected boolean evaluate() {
        // A missing or empty permission name makes the condition false without asking the system.
        return !TextUtils.isEmpty(mPermission) && AndroidUtil.checkPermission(mPermission);

    }

    @Override
    public void bind(@NonNull Item item) {
        // Other item types are ignored, so only a permission widget can trigger re-evaluation.
        if (item instanceof PermissionWidget)
            ((PermissionWidget) item).bindListener(this);
    }

    @Override
    public void onValueChanged(@NonNull Object value) {
        conditionChanged(evaluate());
    }
}
