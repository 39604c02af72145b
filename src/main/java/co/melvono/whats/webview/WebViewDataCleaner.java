package co.melvono.whats.webview;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.unity3d.tools.device.DeviceUtils;
import com.unity3d.tools.device.FileUtil;

import java.io.File;

/**
 * Gives every Whats Web slot its own WebView data directory (so each slot keeps its own login) and
 * clears it again. The suffix is "whats" + (user id + 1), the same as the slot's process name.
 */
public class WebViewDataCleaner {

    // setDataDirectorySuffix may run only once per process, before the first WebView
    private static boolean suffixSet = false;

    private static String getSuffix(int userId) {
        return "whats" + (userId + 1);
    }

    public static void setWebViewDataSuffix(Activity activity) {
        if (suffixSet || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        suffixSet = true;
        WebView.setDataDirectorySuffix(getSuffix(activity.getIntent().getIntExtra("extra_user_id", 0)));
    }

    public static String getProcessName(Context context) {
        return DeviceUtils.getProcessName();
    }

    // Below P all slots share one WebView profile, so its cookies and storage are cleared
    public static void clearWebViewCaches(Context context) {
        CookieManager.getInstance().removeAllCookies(null);
        WebStorage.getInstance().deleteAllData();
    }

    // Deletes the data directory the WebView made for this slot's suffix
    public static void clearWhatsAppClones(Context context, int userId) {
        File dataDir = new File(context.getApplicationInfo().dataDir, "app_webview_" + getSuffix(userId));
        FileUtil.delete(dataDir);
    }
}
