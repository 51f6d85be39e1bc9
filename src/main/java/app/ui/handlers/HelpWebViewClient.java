/*
 * Keeps help-page links inside the help WebView and copies the loaded URL into the help page's
 * address text.
 */
package app.ui.handlers;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torrenia.mobility.levmobility.LevActivityFrag_Help;

public class HelpWebViewClient extends WebViewClient {
    public final LevActivityFrag_Help helpPage;

    public HelpWebViewClient(LevActivityFrag_Help helpPage) {
        this.helpPage = helpPage;
    }
    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Calling loadUrl here and returning true means each link is loaded by this call, in this
        // same WebView.
        view.loadUrl(url);
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The text comes from helpWebView.getUrl() rather than the url argument, so it shows the
        // address the view itself reports.
        helpPage.urlText.setText(helpPage.helpWebView.getUrl());
    }
}
