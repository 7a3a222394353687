/*
 * Links a layout's page counter, back and forward buttons and controls container to a WebView that
 * shows PDF pages. initializePdfViewControls must run first: it finds the views, binds the buttons
 * to moveBack and moveNext, enables JavaScript, and registers pageChanged as the page listener.
 * Each page event is posted to AndroidUtil.handler to refresh the counter.
 */
package cz.dorvezo.softphone.util;

import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.widget.WebView;

/**
 * Class responsible for the pdf control logic.
 */
public class PdfControlHandler
{
    private ImageView mBackwardView;
    private ImageView mForwardView;
    private TextView mPageCountView;
    private View mControlsView;

    public void initializePdfViewControls(View view, WebView webView)
    {
        mPageCountView = view.findViewById(R.id.page_count);
        mBackwardView = view.findViewById(R.id.btn_back);
        mForwardView = view.findViewById(R.id.btn_forward);
        mControlsView = view.findViewById(R.id.controlsContainer);
        // Controls placeholder is initially hidden and then shows up when total page count is more than one.
        mControlsView.setVisibility(View.GONE);

        mBackwardView.setOnClickListener(v -> webView.moveBack());
        mForwardView.setOnClickListener(v -> webView.moveNext());

        final WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSavePassword(false);

        webView.setOnPdfPageChangeListener(this::pageChanged);
    }


    /**
     * The posted task reads the view fields, so they must already be set by
     * initializePdfViewControls.
     */
    private void pageChanged(int page, int count) {
        AndroidUtil.handler.post(() -> {
            mPageCountView.setText(
                    AndroidUtil.getString(R.string.pdf_page_count, page, count));
            // Once shown, the controls stay visible until initializePdfViewControls runs again: a
            // count of 3 shows them, and a later count of 1 leaves them shown.
            if (mControlsView.getVisibility() == View.GONE && count > 1) {
                mControlsView.setVisibility(View.VISIBLE);
            }
        });
    }
}
