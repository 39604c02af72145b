/*
 * Shows a single url in a WebView, with a HintView overlay for the loading and error states and a
 * timeout on each load. onCreate reads the url and title from the intent, binds the views, sets up
 * the toolbar, configures the WebView and starts the first load, in that order. The timedOut and
 * hasError flags are shared by timeoutRunnable, the WebViewClient callbacks and the retry
 * listener, and they decide whether a finished page hides the hint. The timeout is posted through
 * UiHandler on each load. It is cancelled when a page finishes cleanly, on a load or SSL error,
 * and in onDestroy.
 */
package com.zenberia.multispace.ui.activity;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenberia.multispace.R;
import com.zenberia.multispace.ui.widget.HintView;
import com.elrozo.virtual.helper.utils.Reflect;
import com.unity3d.tools.device.AppContext;
import com.unity3d.tools.device.NetworkUtil;
import com.unity3d.tools.device.UiHandler;
import com.unity3d.tools.device.analytics.FirebaseStatistics;
import com.unity3d.tools.device.log.Logger;

/**
 * Shows a web page in a WebView.
 * <p>
 * The page url is passed in the {@link #EXTRA_URL} extra,
 * and the toolbar title in {@link #EXTRA_TITLE}.
 */
public class WebActivity extends AppCompatActivity {
    /**
     * Delay before timeoutRunnable shows the network error after a load starts. A retry while
     * offline uses 500 ms instead.
     */
    private static final int TIMEOUT_MS = 10000;
    private static final String TAG = "WebActivity";

    private HintView hintView;

    public static final String EXTRA_TITLE = "ARG_TITLE";
    public static final String EXTRA_URL = "ARG_URL";

    /** The one and only WebView for this activity. */
    protected WebView webView;
    public String url;
    public String title;
    /**
     * Set by timeoutRunnable and by onReceivedError. The retry listener clears both, and
     * onPageFinished hides the hint only while both are false.
     */
    public boolean timedOut = false;
    public boolean hasError = false;



    /**
     * The url and title put here are read back by readIntentArgs when the activity is created.
     */
    public static Intent createIntent(String url, String title) {
        Intent intent = new Intent(AppContext.get(), WebActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    private void readIntentArgs() {
        url = getIntent().getStringExtra(EXTRA_URL);
        title = getIntent().getStringExtra(EXTRA_TITLE);
        // A null or empty url is logged and the back action is requested, but the rest of this
        // method still runs.
        if (TextUtils.isEmpty(url)) {
            Logger.log(TAG, "load url is empty");
            onBackPressed();
        }
        // A null title becomes an empty string, so setupToolbar gets a non-null title.
        if (TextUtils.isEmpty(title)) {
            title = "";
        }

        // An exact match against one of the two constants at the end of the class sends one
        // analytics event for that page.
        if(TextUtils.equals(url,POLICY_URL)){
            FirebaseStatistics.getInstance().sendEvent("web_privacy_policy_show");
        }

        if(TextUtils.equals(url,AGREEMENT_URL)){
            FirebaseStatistics.getInstance().sendEvent("web_term_of_server_show");
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // readIntentArgs must run before setupToolbar, which uses title. findViews must run before
        // initWebSettings and loadPage, which use webView and hintView.
        readIntentArgs();
        findViews();
        setupToolbar(true, title);
        initWebSettings();
        loadPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A load still pending must not time out against the destroyed WebView.
        UiHandler.removeCallbacks(timeoutRunnable);
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    /**
     * The toolbar is made visible in both cases. showToolbar only decides whether the navigation
     * icon exists and triggers the back action.
     */
    protected void setupToolbar(boolean showToolbar, CharSequence title) {
        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setVisibility(View.VISIBLE);
        mToolbar.setTitle(title);
        setSupportActionBar(mToolbar);
        if (showToolbar) {
            mToolbar.setNavigationIcon(R.drawable.icon_nav_b);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            mToolbar.setNavigationIcon(null);
        }
    }

    /**
     * timedOut is set first, so a later onPageFinished leaves the error hint showing. Any
     * Throwable from the view calls is swallowed.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            timedOut = true;
            try {
                webView.stopLoading();
                hintView.setVisibility(View.VISIBLE);
                hintView.show(HintView.State.NETWORK_ERROR, getString(R.string.network_loading_error),
                        getString(R.string.re_load));
            } catch (Throwable t) {
            }
        }
    };

    private void initWebSettings() {
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setSupportZoom(true);
        // 200 means text is drawn at twice its normal size.
        webView.getSettings().setTextZoom(200);
        // The database path is set only below KitKat.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setDatabasePath("/data/data/" + webView.getContext().getPackageName() + "/databases/");
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.requestFocus(View.FOCUS_DOWN);
        // Remove built-in JavaScript interfaces.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
        }

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Example: after onReceivedError, hasError is true, so the hint stays visible and
                // the flag is then reset to false. A later clean finish hides the hint and cancels
                // the timeout.
                if (!hasError && !timedOut) {
                    UiHandler.removeCallbacks(timeoutRunnable);
                    hintView.setVisibility(View.GONE);
                }
                hasError = false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                hasError = true;
                UiHandler.removeCallbacks(timeoutRunnable);
                try {
                    // stopLoading and clearView are called through Reflect, each in its own try,
                    // so a failure in the first still lets the second run.
                    Reflect.on(view).call("stopLoading");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Reflect.on(view).call("clearView");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                hintView.setVisibility(View.VISIBLE);
                hintView.show(HintView.State.NETWORK_ERROR, getString(R.string.network_loading_error),
                        getString(R.string.re_load));
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The message shown is the SslError's text, and the button label is blank.
                UiHandler.removeCallbacks(timeoutRunnable);
                hintView.setVisibility(View.VISIBLE);
                hintView.show(HintView.State.NETWORK_ERROR, error.toString(), "   ");
            }
        });
    }

    private void findViews() {
        webView = findViewById(R.id.webview);
        hintView = findViewById(R.id.hint);
    }

    private void loadPage() {
        // The retry button resets both flags and shows the loading state. Online, it reloads the
        // url with the full timeout. Offline, it skips the load and lets the timeout show the
        // error again after 500 ms.
        hintView.setErrorListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hintView.setVisibility(View.VISIBLE);
                hintView.show(HintView.State.LOADING);
                hasError = false;
                timedOut = false;
                if (NetworkUtil.isNetworkAvailable()) {
                    webView.loadUrl(url);
                    UiHandler.postDelayed(timeoutRunnable, TIMEOUT_MS);
                } else {
                    UiHandler.postDelayed(timeoutRunnable, 500);
                }
            }
        });
        // The first load of the page, with its timeout.
        hintView.show(HintView.State.LOADING);
        webView.loadUrl(url);
        UiHandler.postDelayed(timeoutRunnable, TIMEOUT_MS);
    }


    public static final String POLICY_URL = "https://sites.example/view/app-policy";
    public static final String AGREEMENT_URL = "https://sites.example/view/app-agreement";

}
