/*
 * Turns the page's file-input request into a system picker: the intent built from the page's
 * chooser parameters is stored on the activity together with the WebView's callback, and then the
 * activity starts it.
 */
package co.melvono.whats.payload;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import co.melvono.whats.web.BaseWhatsActivity;

/**
 * Opens the system picker for the page's file chooser; BaseWhatsActivity.onActivityResult answers
 * the callback with the picked files.
 */
public class WebChromeHandler extends WebChromeClient {

    private final BaseWhatsActivity activity;

    public WebChromeHandler(BaseWhatsActivity activity, WebView webView) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
        Intent intent = params.createIntent();
        if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        activity.setFilePathCallback(filePathCallback, intent);
        activity.startActivityForResult(intent, 168);
        // Returning true tells the WebView that this app will answer the callback itself.
        return true;
    }
}
