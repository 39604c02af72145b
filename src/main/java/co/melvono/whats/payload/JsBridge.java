package co.melvono.whats.payload;

import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import co.melvono.whats.web.BaseWhatsActivity;

import com.unity3d.tools.device.LogUtils.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Page scripts reach this as MultiWhats. The script of R.string.js_function_download_web_file
 * reads a blob download as a data URL and hands it to saveFile.
 */
public class JsBridge {

    private final BaseWhatsActivity activity;

    public JsBridge(BaseWhatsActivity activity, WebView webView) {
        this.activity = activity;
    }

    // Runs on the JavaBridge thread: saves the file there, then offers it on the UI thread
    @JavascriptInterface
    public void saveFile(String dataUrl, String mimeType, String fileName) {
        if (dataUrl == null || !dataUrl.contains("base64,")) {
            return;
        }
        String extension = DownloadHandler.getExtensionFromDataUri(dataUrl);
        if (!fileName.contains(".")) {
            fileName = fileName + extension;
        }
        File dir = new File(activity.getFilesDir(), "download");
        dir.mkdirs();
        File file = new File(dir, fileName);
        byte[] data = Base64.decode(dataUrl.substring(dataUrl.indexOf("base64,") + 7), Base64.DEFAULT);
        try (OutputStream out = new FileOutputStream(file)) {
            StreamUtils.copy(new ByteArrayInputStream(data), out, bytesWritten -> { });
        } catch (IOException e) {
            Logger.d("JsBridge", "save failed: " + e);
            return;
        }
        activity.runOnUiThread(() -> activity.openFile(file));
    }
}
