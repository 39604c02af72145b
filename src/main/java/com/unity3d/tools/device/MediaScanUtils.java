/*
 * Asks the system media scanner to pick up a file so that it shows up in media listings. One path
 * sends the scan-file broadcast through a given Activity. The other uses MediaScannerConnection on
 * API 8 and later and falls back to a media-mounted broadcast for the whole external storage on
 * older versions. Results are only logged; nothing is returned to the caller.
 */
package com.unity3d.tools.device;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.unity3d.tools.device.log.LogUtil;

import java.io.File;

public class MediaScanUtils {
    protected static final String TAG = "MediaScanUtils";

    /**
     * Scans exactly the given path, sent through the caller's Activity rather than the application
     * context.
     */
    public static void scanFileBroadcast(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(new File(path));
        intent.setData(uri);
        activity.sendBroadcast(intent);
    }

    public static void scanFile(final String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // Null MIME types let the scanner infer the type from the file; the listener only logs
            // the scanned path, the resulting URI (null if the scan failed) and the requested
            // path.
            MediaScannerConnection.scanFile(
                    AppContext.getContext(),
                    new String[]{path},
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path2,
                                                    Uri uri) {
                            LogUtil.d(TAG,
                                    path2,
                                    uri,
                                    "original_path: " + path);
                        }
                    });

        } else {
            // On pre-FROYO devices the path is not used: the whole external storage root is
            // announced as mounted, so everything on it is rescanned.
            Intent scanMedia = new Intent(
                    Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://" + Environment.getExternalStorageDirectory()));
            AppContext.getContext().sendBroadcast(scanMedia);
        }
    }
}
