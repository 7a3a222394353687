/*
 * Wizard step that shows the license agreement in a WebView and records consent. It appears only
 * while eulaAgreed is false. Agreeing sets that flag, calls eulaProcessed and returns true so the
 * wizard moves on, and the next button carries the agree label.
 */
package cz.dorvezo.softphone.wizard;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.Util;

public class EulaFragmentBase extends WizardFragment{
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base view is created but discarded; the fragment shows the layout from getEulaView
        // instead.
        super.onCreateView(inflater, container, savedInstanceState);
        return getEulaView();
    }

    @Override
    public boolean shouldBeShown() {
        return !GuiContext.instance().eulaAgreed.get();
    }

    @Override
    protected boolean onAgree() {
        GuiContext.instance().eulaAgreed.set(true);
        GuiContext.instance().eulaProcessed();

        return true;
    }

    protected View getEulaView() {
        // Inflated without a parent, so layout parameters on the root element of eula_layout are
        // not applied; getActivity is non-null here because the fragment is attached while its
        // view is created.
        View root = getActivity().getLayoutInflater().inflate(R.layout.eula_layout, null);
        final WebView eulaWebView = root.findViewById(R.id.eula_web_web);
        final ProgressBar progressBar = root.findViewById(R.id.progress_bar);
        // The progress bar stays visible until the page reports that it has finished loading.
        eulaWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hide the progress bar shortly after the page has loaded
                AndroidUtil.handler.postDelayed(() -> progressBar.setVisibility(View.GONE), 100);
            }
        });
        // The %appname% placeholder is replaced before loading, and the HTML is loaded as UTF-8
        // text as it is (loadData would read '#' and '%' as parts of a URL).
        eulaWebView.loadDataWithBaseURL(null, Util.getEulaFromTheme().replace("%appname%", AndroidUtil.getString(R.string.app_name)), "text/html", "UTF-8", null);
        return root;
    }

    @Override
    public String getNextButtonText() {
        return AndroidUtil.getString(R.string.wizard_agree);
    }
}
