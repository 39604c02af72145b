/*
 * Drives WebActivity under Robolectric through a failed load, a retry, and a retry that never
 * finishes, and checks the hint and retry views after each step. The WebView shadow records the
 * last URL loaded. It also exposes the WebViewClient that the activity installed, so the test
 * fires the error and finish callbacks on that client by hand.
 */
package com.zenberia.multispace.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenberia.multispace.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private static final String URL = "https://app.example/terms-of-service";

    @Test
    public void errorShowsHintAndRetryReloads() {
        WebActivity activity = Robolectric.buildActivity(WebActivity.class,
                WebActivity.createIntent(URL, "Terms")).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView shadowWebView = shadowOf(webView);
        View retry = activity.findViewById(R.id.hint_retry);
        assertEquals(URL, shadowWebView.getLastLoadedUrl());
        assertEquals(View.GONE, retry.getVisibility());

        // Reports a load failure through the activity's own client. The assertions that follow
        // check only the message text and the retry visibility, not the code or description passed
        // here.
        shadowWebView.getWebViewClient().onReceivedError(webView, -2, "offline", URL);
        assertEquals(activity.getString(R.string.network_loading_error),
                ((TextView) activity.findViewById(R.id.hint_message)).getText().toString());
        assertEquals(View.VISIBLE, retry.getVisibility());

        retry.performClick();
        assertEquals(View.GONE, retry.getVisibility());
        // Clicking retry hides the hint and loads the same URL again, so the last-loaded URL still
        // equals URL.
        assertEquals(URL, shadowWebView.getLastLoadedUrl());

        // No page finishes within the timeout: the error hint comes back and stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The ten-second idle has run the delayed main-looper tasks, and the retry view is visible
        // again after it.
        assertEquals(View.VISIBLE, retry.getVisibility());
        // A finish callback that arrives after the timeout must not hide the hint.
        shadowWebView.getWebViewClient().onPageFinished(webView, URL);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hint).getVisibility());
    }
}
