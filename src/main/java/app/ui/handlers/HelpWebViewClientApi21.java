/*
 * Applies the same link handling as HelpWebViewClient, but through the request-based callback from
 * API 21. Each link is loaded in the same WebView from request.getUrl(). The help page's URL text
 * is refreshed right after the load starts and again when the page finishes.
 */
package app.ui.handlers;

import android.annotation.TargetApi;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torrenia.mobility.levmobility.LevActivityFrag_Help;

public class HelpWebViewClientApi21 extends WebViewClient {
    public final LevActivityFrag_Help helpPage;

    public HelpWebViewClientApi21(LevActivityFrag_Help helpPage) {
        this.helpPage = helpPage;
    }
    @Override
    @TargetApi(21)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        view.loadUrl(request.getUrl().toString());
        helpPage.urlText.setText(helpPage.helpWebView.getUrl());
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        helpPage.urlText.setText(helpPage.helpWebView.getUrl());
    }
}
