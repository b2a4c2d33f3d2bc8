/*
 * Lets JSInterface ask its host activity to load a URL into the WebView.
 */
package com.mivifen.panelxpress;

public interface JSInterfaceListener {
    void loadUrlToWebView(String url);
}
