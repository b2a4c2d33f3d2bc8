/*
 * Shows the progress bar when built and hides it when a page finishes loading; since nothing shows
 * it again, it covers the first load only.
 */
package com.mivifen.panelxpress;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class XpressWebViewClient  extends WebViewClient {
    private ProgressBar progressBar;

    public XpressWebViewClient(ProgressBar progressBar) {
        this.progressBar = progressBar;
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        progressBar.setVisibility(View.GONE);
    }
}
