/*
 * Shows the DTMF digits sent during a call in a black overlay that starts hidden. setText makes it
 * visible and replaces the shown text. The cross button notifies the registered listener, clears
 * the text and hides the overlay again.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;

/**
 * A black view on top of call activity that shows the sent dtmf digits
 * and can be dismissed with its cross button.
 */
public class DtmfView extends RelativeLayout {
    private TextView mDtmfView;
    private ImageView mDeleteView;
    private OnCrossClickedListener mOnCrossClickedListener;

    public interface OnCrossClickedListener {
        void onCrossClicked();
    }

    public void setOnCrossClickedListener(OnCrossClickedListener onCrossClickedListener) {
        mOnCrossClickedListener = onCrossClickedListener;
    }

    public DtmfView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dtmf_view, this);
        mDtmfView = findViewById(R.id.calldmtf);
        mDeleteView = findViewById(R.id.dtmf_cross);
        // The listener runs before the text is cleared and the view hidden, so it still sees the
        // old digits and a visible overlay. A null listener only skips the callback.
        mDeleteView.setOnClickListener(view -> {
            if (mOnCrossClickedListener != null) mOnCrossClickedListener.onCrossClicked();
            mDtmfView.setText("");
            setVisibility(GONE);
        });

        // The cross icon can be set through the ImageButton src attribute and falls back to the
        // close icon. The array is recycled below, so no attribute may be read after that.
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.ImageButton);

        mDeleteView.setImageDrawable(AndroidUtil.getDrawable(
                array.getResourceId(R.styleable.ImageButton_src, R.drawable.ic_close_24dp)));

        DrawableUtil.setDrawableColor(mDeleteView.getDrawable(), AndroidUtil.getColor(R.color.white_color));

        setBackgroundColor(Color.BLACK);
        DrawableUtil.setButtonAlpha(this, 0x40);

        array.recycle();

        setVisibility(GONE);
    }

    /**
     * Replaces rather than appends, so callers pass the whole digit string. The same string also
     * goes into the accessibility description.
     */
    public void setText(String digit) {
        if (getVisibility() != VISIBLE)
            setVisibility(VISIBLE);

        mDtmfView.setText(digit);
        mDtmfView.setContentDescription(AndroidUtil.getString(R.string.lbl_dtmf_cd, digit));
    }
}
