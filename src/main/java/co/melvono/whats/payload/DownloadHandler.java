/*
 * Handles downloads started inside a WebView owned by a BaseWhatsActivity. Blob URLs are passed
 * back into the page as a JavaScript call built from a string resource, since only the page that
 * created them can read them; other URLs go to whatever app handles ACTION_VIEW. A separate static
 * helper maps base64 data URIs to file extensions by their mime prefix.
 */
package co.melvono.whats.payload;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;

import co.melvono.whats.R;
import co.melvono.whats.web.BaseWhatsActivity;

public class DownloadHandler implements DownloadListener {

    private static final String TAG = DownloadHandler.class.getSimpleName();
    private static final boolean DEBUG = false;

    private BaseWhatsActivity activity;
    private WebView webView;

    public DownloadHandler(BaseWhatsActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Derives the file extension from the mime type of a data URI.
     *
     * @param dataString the data URI
     * @return the file extension represented by the data string, or an empty string
     */
    public static String getExtensionFromDataUri(String dataString) {
        // Matching is by exact prefix, so only base64 data URIs with one of these mime types give
        // an extension; for example data:image/png;base64,... yields .png, while
        // data:image/png,... or an unlisted type yields an empty string.
        if (dataString.startsWith("data:application/msword;base64,")) {
            return ".doc";
        } else if (dataString.startsWith("data:application/vnd.openxmlformats-officedocument.wordprocessingml.document;base64,")) {
            return ".docx";
        } else if (dataString.startsWith("data:application/vnd.ms-excel;base64,")) {
            return ".xls";
        } else if (dataString.startsWith("data:application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;base64,")) {
            return ".xlsx";
        } else if (dataString.startsWith("data:application/pdf;base64,")) {
            return ".pdf";
        } else if (dataString.startsWith("data:application/vnd.ms-powerpoint;base64,")) {
            return ".ppt";
        } else if (dataString.startsWith("data:application/vnd.openxmlformats-officedocument.presentationml.presentation;base64,")) {
            return ".pptx";
        } else if (dataString.startsWith("data:text/plain;base64,")) {
            return ".txt";
        } else if (dataString.startsWith("data:image/png;base64,")) {
            return ".png";
        } else if (dataString.startsWith("data:image/jpeg;base64,")) {
            return ".jpg";
        } else if (dataString.startsWith("data:image/gif;base64,")) {
            return ".gif";
        } else if (dataString.startsWith("data:image/svg+xml;base64,")) {
            return ".svg";
        } else if (dataString.startsWith("data:image/x-icon;base64,")) {
            return ".ico";
        }
        return "";
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // The name is guessed from the URL, the Content-Disposition header and the mime type
        // before the null check, and is only used for blob downloads.
        String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
        if (url != null) {
            if (url.startsWith("blob")) {
                // The string resource is formatted with url, mimetype and filename in that order,
                // and the activity runs the result in the page.
                activity.callJsFunction(activity.getString(R.string.js_function_download_web_file, url, mimetype, filename));
                return;
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // If no activity resolves the intent, the download is dropped without notice instead
            // of letting startActivity throw.
            if (activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                activity.startActivity(intent);
            }
        }
    }
}
