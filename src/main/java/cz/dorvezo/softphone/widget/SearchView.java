/*
 * Search bar widget that inflates contact_searchview and wires its back, clear and voice buttons
 * and its text field. Text changes swap the clear button and the voice button, and after a 300 ms
 * debounce they report the latest query to the registered Listener. The back button hides the
 * keyboard and notifies the BackPressListener. startInput focuses the field and requests the soft
 * keyboard. Both listeners are optional and are null-checked before each call.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.CheatSheet;

import lombok.NonNull;

public class SearchView extends FrameLayout {
    private ImageView mClearView;
    private ImageView mVoiceInputView;
    private EditText mEditText;
    private Listener mSearchViewListener;
    private BackPressListener mBackPressListener;

    public static final int REQUEST_CODE_SPEECH_RECOGNITION = 100;

    /**
     * Posted rather than run directly, so focus and the keyboard request happen after the current
     * message is handled, for example once the view is attached and laid out.
     */
    private Runnable mShowImeRunnable = () -> {
        mEditText.requestFocusFromTouch();
        InputMethodManager imm = AndroidUtil.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(mEditText, 0);
        }
    };

    public void setSearchViewListener(Listener mSearchViewListener) {
        this.mSearchViewListener = mSearchViewListener;
    }

    public void setBackPressListener(BackPressListener mBackPressListener) {
        this.mBackPressListener = mBackPressListener;
    }

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without attaching and then added explicitly with wrap-content layout params. A
        // click anywhere on the inflated root opens the keyboard.
        View view = inflater.inflate(R.layout.contact_searchview, this, false);
        view.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(view);
        view.setOnClickListener((v) -> startInput());
        mClearView = findViewById(R.id.clear_btn);
        mVoiceInputView = findViewById(R.id.voice_search);
        mEditText = findViewById(R.id.search_input);
        ImageView backIcon = findViewById(R.id.back_icon);
        backIcon.setOnClickListener(this::onBackPressed);
        // Clearing goes through setText, so it also fires onTextChanged: the voice button comes
        // back and an empty query is reported after the debounce.
        mClearView.setOnClickListener((v) -> {
            mEditText.setText("");
        });
        mVoiceInputView.setOnClickListener(this::startVoiceSearch);


        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field shows the voice button, and any text shows the clear button
                // instead.
                if (s.length() == 0) {
                    updateClearIcon(false);
                } else {
                    updateClearIcon(true);
                }
                if (mSearchViewListener != null) {
                    String query = s.toString();
                    // Debounce: only the last change within 300 ms is reported
                    AndroidUtil.handler.removeCallbacksAndMessages(this);
                    // The token is the TextWatcher itself, so only this watcher's pending report
                    // is cancelled. Typing "a" and then "b" 100 ms later cancels the first report,
                    // and only "ab" is delivered, 300 ms after the second change.
                    AndroidUtil.handler.postAtTime(() -> {
                        // Checked again when the delayed report runs, because the listener may
                        // have been replaced or removed during the 300 ms wait.
                        if (mSearchViewListener != null) {
                            mSearchViewListener.updateQueryString(query);
                        }
                    }, this, SystemClock.uptimeMillis() + 300);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        CheatSheet.setup(this, AndroidUtil.getString(R.string.countries_search));
        CheatSheet.setup(mClearView, mClearView.getContentDescription());
        CheatSheet.setup(mVoiceInputView, mVoiceInputView.getContentDescription());

        // One color is applied to all three icons and to both the text and the hint.
        int colorInt = AndroidUtil.getColor(R.color.contact_detail_number_color);
        DrawableUtil.setDrawableColor(mClearView.getDrawable(), colorInt);
        DrawableUtil.setDrawableColor(mVoiceInputView.getDrawable(), colorInt);
        DrawableUtil.setDrawableColor(backIcon.getDrawable(), colorInt);
        mEditText.setTextColor(colorInt);
        mEditText.setHintTextColor(colorInt);
        mEditText.setSingleLine();
    }

    /**
     * The two buttons are mutually exclusive: exactly one of them is visible after each call.
     */
    private void updateClearIcon(boolean show) {
        if (show) {
            mClearView.setVisibility(VISIBLE);
            mVoiceInputView.setVisibility(GONE);
        } else {
            mClearView.setVisibility(GONE);
            mVoiceInputView.setVisibility(VISIBLE);
        }
    }

    private void startVoiceSearch(View v) {
        if (mSearchViewListener != null) {
            mSearchViewListener.startVoiceSearch();
        }
    }

    private void onBackPressed(View v) {
        // Focus is cleared before the keyboard is hidden, then the listener runs once the input is
        // closed.
        mEditText.clearFocus();
        InputMethodManager imm = AndroidUtil.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

        if (mBackPressListener != null) {
            mBackPressListener.onBackPressed();
        }
    }

    public void clear() {
        mEditText.setText("");
    }

    public void setText(@NonNull String text) {
        // An empty string is accepted and acts like clear().
        mEditText.setText(text);
    }

    /**
     * Posted to the EditText, so the request runs on its message queue after any pending layout.
     */
    public void startInput() {
        mEditText.post(mShowImeRunnable);
    }


    public interface Listener {

        /**
         * Method triggered when the search query is changed.
         *
         * @param query - query string.
         */
        void updateQueryString(String query);
        void startVoiceSearch();
    }

    public interface BackPressListener {

        void onBackPressed();
    }
}
