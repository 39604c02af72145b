/*
 * Opens a Whats Web slot that keeps its own WebView data and login.
 */
package co.melvono.whats.web;

import android.os.Bundle;

import co.melvono.whats.webview.WebViewDataCleaner;

public class Whats5Activity extends BaseWhatsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This comes first because the suffix must be set before any WebView is used in this
        // process.
        WebViewDataCleaner.setWebViewDataSuffix(this);
        super.onCreate(savedInstanceState);
    }
}
