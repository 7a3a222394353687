package cz.dorvezo.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;

import cz.dorvezo.theme.OnThemeListener;
import cz.dorvezo.theme.rule.Rule;

/**
 * Simple TextView that doesn't have a theme and hence won't be overwritten by theme update.
 */
public class NoThemeTextView extends AutoAdjustFontTextView implements OnThemeListener {

    public NoThemeTextView(Context context) {
        super(context);
    }

    public NoThemeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NoThemeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returning true for every rule is what keeps theme updates from restyling this view.
     */
    @Override
    public boolean onTheme(@NonNull Rule rule) {
        return true;
    }

}
