/*
 * A LinearLayout whose measured width never exceeds the maxWidthSize attribute. The constructor
 * reads the limit once, and onMeasure shrinks the width spec to it before normal measuring.
 */
package cz.dorvezo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cz.dorvezo.gui.R;

/**
 * This layout will ensure, that its size cannot be larger
 * than width given via {@link R.attr#maxWidthSize}
 */
public class FixedWidthLinearLayout extends LinearLayout {

    private final int mMaxWidth;

    public FixedWidthLinearLayout(Context context) {
        super(context);
        // Created from code without attributes, the limit is 0, which onMeasure treats as no
        // limit.
        mMaxWidth = 0;
    }

    public FixedWidthLinearLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FixedWidthLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FixedWidthLinearLayout, defStyle, 0);
        try {
            // Without the attribute the default is Integer.MAX_VALUE, which no spec size exceeds,
            // so no cap applies.
            mMaxWidth = array.getDimensionPixelSize(R.styleable.FixedWidthLinearLayout_maxWidthSize, Integer.MAX_VALUE);
        } finally {
            array.recycle();
        }
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        int width = MeasureSpec.getSize(wSpec);
        // For example, with a 400 px limit an EXACTLY 600 spec becomes EXACTLY 400 and an AT_MOST
        // 600 becomes AT_MOST 400, while a 300 spec is left as is.
        if (mMaxWidth > 0 && mMaxWidth < width) {
            int mode = MeasureSpec.getMode(wSpec);
            wSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, mode);
        }
        super.onMeasure(wSpec, hSpec);
    }

}
