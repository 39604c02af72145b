/*
 * Robolectric tests for the per-slot web activities. Each test opens a slot through
 * launchWhatsActivity, builds the activity class named in the started intent, and drives it
 * through its WebView shadow and the dialogs it shows. Together they cover the class and process
 * chosen for a slot id, the title and start URL, the mode switch stored in SharedPrefs, back
 * handling, the per-slot close broadcast, the file chooser result and blob downloads saved through
 * the JS bridge.
 */
package co.melvono.whats.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.TextView;

import co.melvono.whats.R;
import co.melvono.whats.base.BaseActivity;
import co.melvono.whats.payload.JsBridge;

import com.unity3d.tools.utils.pref.SharedPrefs;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WhatsSlotTest {
    private static final String START = "https://web.whatsapp.com/";
    private final Application app = RuntimeEnvironment.getApplication();

    // Opens slot id the way the app does, through launchWhatsActivity
    private BaseWhatsActivity open(int id, String from) throws Exception {
        // Robolectric does not launch the activity itself, so the test reads the started intent
        // back from the application's shadow.
        BaseWhatsActivity.launchWhatsActivity(app, id, from, "Work");
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The class comes from the intent, so a slot mapped to the wrong class fails here in the
        // cast or later in the name check.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume, so the start page has already been loaded when
        // the test looks at the WebView.
        return (BaseWhatsActivity) Robolectric.buildActivity(cls, intent).setup().get();
    }

    private ShadowWebView web(BaseWhatsActivity a) {
        return shadowOf(a.webView);
    }

    @Test
    public void slotsOpenWithAliasAndLoadStartUrlWithBridge() throws Exception {
        // Each id opens the class and process numbered id + 1: id 4 gives Whats5Activity in
        // process ':whats5', and id 50 gives Whats51Activity in ':whats51'.
        for (int id : new int[]{4, 50}) {
            BaseWhatsActivity a = open(id, "from_main");
            assertEquals("co.melvono.whats.web.Whats" + (id + 1) + "Activity", a.getClass().getName());
            assertEquals(app.getPackageName() + ":whats" + (id + 1),
                    app.getPackageManager().getActivityInfo(a.getComponentName(), 0).processName);
            assertEquals("Work", ((TextView) a.findViewById(R.id.tvTitleName)).getText().toString());
            assertEquals(START, web(a).getLastLoadedUrl());
            assertTrue(web(a).getJavascriptInterface("MultiWhats") instanceof JsBridge);
            assertTrue(a.webView.getSettings().getJavaScriptEnabled());
        }
    }

    @Test
    public void modeSwitchStoresAndReloadsWithModeScript() throws Exception {
        // The basic-mode script is read from files/tools/base, so it has to be written before the
        // slot opens.
        File tools = new File(app.getFilesDir(), "tools");
        tools.mkdirs();
        Files.write(new File(tools, "base").toPath(), "base();".getBytes());
        BaseWhatsActivity a = open(0, "from_main");
        // Loading a different URL first means a reload to START after the switch can be seen.
        a.webView.loadUrl(START + "x");
        a.findViewById(R.id.ivSwitch).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.vModeBasic).performClick();
        assertFalse(SharedPrefs.getBoolean("is_mode_advanced", true));
        assertEquals(START, web(a).getLastLoadedUrl());
        // The mode script is injected when the page finishes, so the test calls onPageFinished
        // itself and then expects base(); as the last evaluated script.
        web(a).getWebViewClient().onPageFinished(a.webView, START);
        assertEquals("base();", web(a).getLastEvaluatedJavascript());
    }

    @Test
    public void choosingTheStoredBasicModeKeepsThePage() throws Exception {
        // Basic mode is already stored, so picking it again must keep the pref and skip the
        // reload, and the last URL stays START + "x".
        SharedPrefs.putBoolean("is_mode_advanced", false);
        BaseWhatsActivity a = open(0, "from_main");
        a.webView.loadUrl(START + "x");
        a.findViewById(R.id.ivSwitch).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.vModeBasic).performClick();
        assertFalse(SharedPrefs.getBoolean("is_mode_advanced", true));
        assertEquals(START + "x", web(a).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackThenAsksThenBroadcastsAndLeaves() throws Exception {
        BaseWhatsActivity a = open(1, "from_main");
        // Two history entries let the first back press go back one page instead of asking.
        web(a).pushEntryToHistory(START);
        web(a).pushEntryToHistory(START + "chat");
        a.onBackPressed();
        assertEquals(1, web(a).getGoBackInvocations());
        assertEquals(START, a.webView.getUrl());
        // With no history left, the second press shows the exit dialog. Confirming it sends the
        // finish broadcast and starts a launcher intent.
        a.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tvConfirm).performClick();
        assertEquals("com.zenberia.multispace.androidx.app.FINISH_ACTIVITY",
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void backOnAPageWithNoHistoryAsks() throws Exception {
        BaseWhatsActivity a = open(1, "from_main");
        // The test expects a back press after this fragment load to show the exit dialog rather
        // than go back.
        a.webView.loadUrl(START + "#chat");
        a.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void closeBroadcastClosesOnlyItsSlot() throws Exception {
        BaseWhatsActivity a = open(2, "from_main");
        BaseWhatsActivity b = open(3, "from_main");
        // Only slot 2's close intent is sent. Idling the main looper delivers it, and then slot
        // 3's activity must still be running.
        app.sendBroadcast(BaseActivity.createCloseActivityIntent(2));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertFalse(b.isFinishing());
    }

    @Test
    public void chosenFilesReachThePageCallback() throws Exception {
        BaseWhatsActivity a = open(5, "from_main");
        // A one-element array gives the lambda somewhere to store the URIs it receives.
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> got[0] = uris;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
        // The chooser must start its picker for a result with request code 168, and the same code
        // is passed back below.
        web(a).getWebChromeClient().onShowFileChooser(a.webView, callback, params);
        assertEquals(168, shadowOf(a).getNextStartedActivityForResult().requestCode);
        Intent data = new Intent();
        data.setClipData(ClipData.newRawUri("", Uri.parse("content://x/1")));
        data.getClipData().addItem(new ClipData.Item(Uri.parse("content://x/2")));
        // parseResult asks the browser engine, which Robolectric lacks: a stand-in answers null
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance",
                ReflectionHelpers.createDeepProxy(WebViewFactoryProvider.class));
        try {
            a.onActivityResult(168, Activity.RESULT_OK, data);
        } finally {
            // Cleared in finally so the replaced provider does not carry over into later tests.
            ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
        }
        assertEquals(2, got[0].length);
        assertEquals("content://x/2", got[0][1].toString());
    }

    @Test
    public void blobDownloadReachesBridgeAndIsSaved() throws Exception {
        BaseWhatsActivity a = open(6, "from_main");
        // For a blob: URL the listener loads a javascript: URL. That script fetches the blob in
        // the page and hands the result to MultiWhats.saveFile, together with the MIME type and
        // the file name taken from the content-disposition value.
        web(a).getDownloadListener().onDownloadStart("blob:" + START + "abc", "ua",
                "attachment; filename=\"note.txt\"", "text/plain", 5);
        String script = web(a).getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:(function(){fetch('blob:" + START + "abc')"));
        assertTrue(script.contains("MultiWhats.saveFile(f.result,'text/plain','note.txt')"));
        // what the page script hands over
        ((JsBridge) web(a).getJavascriptInterface("MultiWhats")).saveFile("data:text/plain;base64,aGVsbG8=", "text/plain", "note");
        // The bridge was given the name note and a text/plain data URL, yet the file lands as
        // download/note.txt holding the decoded body.
        File saved = new File(app.getFilesDir(), "download/note.txt");
        assertEquals("hello", new String(Files.readAllBytes(saved.toPath())));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The saved file is then opened with a VIEW intent whose content URI goes through the
        // app's FileProvider authority and download path.
        assertEquals("content://com.zenberia.multispace.androidx.fileProvider/download/note.txt", view.getData().toString());
    }
}
