/*
 * Keeps the web tool package settings pushed by remote config and downloads new base and high
 * packages into the app's files directory. saveConfig stores the URL, version and MD5 of both
 * packages in shared preferences, then runs both update checks. Each check downloads only when a
 * URL and an MD5 are set and the cloud version exceeds the locally recorded one. Once a download
 * finishes and its MD5 matches, the local version preference is raised to the cloud version, which
 * stops further downloads until the cloud version rises again.
 */
package com.zenberia.multispace.download;

import android.text.TextUtils;

import com.zenberia.multispace.download2.DownloadManager2;
import com.unity3d.tools.device.AppContext;
import com.unity3d.tools.device.CryptoUtils;
import com.unity3d.tools.device.LogUtils.Logger;
import com.unity3d.tools.device.UiHandler;
import com.unity3d.tools.utils.pref.SharedPrefs;

import java.io.File;

import org.json.JSONObject;

public class WebConfigManager {

    private static final String TAG = "WebConfig";

    private static final String BASE_DIR="/tools/base";
    private static final String HIGH_DIR="/tools/high";

    private static final String WEB_BASE_MD5_KEY = "web_base_file_md5";
    private static final String WEB_BASE_URL_KEY = "web_base_url";
    private static final String WEB_HIGH_URL_KEY = "web_high_url";
    private static final String WEB_HIGH_MD5_KEY = "web_high_file_md5";

    private static final String WEB_BASE_VERSION_KEY = "web_base_version";
    private static final String WEB_HIGH_VERSION_KEY = "web_high_version";

    private static final String LOCAL_BASE_VERSION_KEY = "local_web_base_version";
    private static final String LOCAL_HIGH_VERSION_KEY = "local_web_high_version";

    private static final String KEY_PREFIX="key_";


    /**
     * The cloud version defaults to 0 when nothing was saved. Because local versions default to 1,
     * such a value never triggers a download.
     */
    public static int getHighVersion(){
        return SharedPrefs.getInt(WEB_HIGH_VERSION_KEY,0);
    }
    public static int getBaseVersion(){
        return SharedPrefs.getInt(WEB_BASE_VERSION_KEY,0);
    }

    /**
     * Every field is overwritten: a missing string becomes empty and a missing version becomes 0.
     * So a config without high fields clears them, and checkHighUpdate then stops at the empty
     * URL.
     */
    public static void saveConfig(JSONObject config){
        if(config==null) return;
        SharedPrefs.putString(WEB_BASE_URL_KEY,config.optString(WEB_BASE_URL_KEY));
        SharedPrefs.putInt(WEB_BASE_VERSION_KEY,config.optInt(WEB_BASE_VERSION_KEY,0));
        SharedPrefs.putString(WEB_BASE_MD5_KEY,config.optString(WEB_BASE_MD5_KEY));

        SharedPrefs.putString(WEB_HIGH_URL_KEY,config.optString(WEB_HIGH_URL_KEY));
        SharedPrefs.putInt(WEB_HIGH_VERSION_KEY,config.optInt(WEB_HIGH_VERSION_KEY,0));
        SharedPrefs.putString(WEB_HIGH_MD5_KEY,config.optString(WEB_HIGH_MD5_KEY));

        checkBaseUpdate();
        checkHighUpdate();
    }

    public static String getHighMd5(){
        return SharedPrefs.getString(WEB_HIGH_MD5_KEY,"");
    }

    public static String getBaseMd5(){
        return SharedPrefs.getString(WEB_BASE_MD5_KEY,"");
    }

    /**
     * The guards run in order: URL, then version, then MD5, and each failed guard logs and
     * returns. Example: with the local version unset (read as 1), a cloud version of 3, and a URL
     * and MD5 present, a download starts; a cloud version of 1 does not.
     */
    public static void checkHighUpdate(){
        String url = getHighUrl();
        if(TextUtils.isEmpty(url)){
            Logger.info(TAG,"High url is empty");
            return;
        }
        int version = SharedPrefs.getInt(LOCAL_HIGH_VERSION_KEY,1);
        if(version>=getHighVersion()){
            Logger.info(TAG,"cloud high version <= local version");
            return;
        }
        String md5 = getHighMd5();
        if(TextUtils.isEmpty(md5)){
            Logger.info(TAG,"cloud high md5 is empty");
            return;
        }
        String name = getLocalPath(HIGH_DIR);
        Logger.info(TAG,"save local path:"+name);
        // "30002" marks the high package download
        downloadFile(url,"30002",md5,name);

    }
    public static String getHighUrl(){
        return SharedPrefs.getString(WEB_HIGH_URL_KEY,"");
    }

    public static String getBaseUrl(){
        return SharedPrefs.getString(WEB_BASE_URL_KEY,"");
    }

    /**
     * Mirrors checkHighUpdate with the base keys and directory. A base package at cloud version 2
     * is downloaded only while the local base version is still 1.
     */
    public static void checkBaseUpdate(){
        String url = getBaseUrl();
        if(TextUtils.isEmpty(url)){
            Logger.info(TAG,"Base url is empty");
            return;
        }
        int version = SharedPrefs.getInt(LOCAL_BASE_VERSION_KEY,1);
        if(version>=getBaseVersion()){
            Logger.info(TAG,"cloud base version <= local version");
            return;
        }
        String md5 = getBaseMd5();
        if(TextUtils.isEmpty(md5)){
            Logger.info(TAG,"cloud base md5 is empty");
            return;
        }
        String name = getLocalPath(BASE_DIR);
        Logger.info(TAG,"save local path:"+name);
        // "30001" marks the base package download
        downloadFile(url,"30001",md5,name);

    }

    /**
     * Resolves a path under the app's files directory; for "/tools/high" the result is the files
     * directory followed by /tools/high.
     */
    private static String getLocalPath(String fileName){
        File toolFile = new File(AppContext.getContext().getFilesDir(),fileName);
        return toolFile.getAbsolutePath();
    }

    /**
     * The key doubles as the code handed back to the callback, which is how onFinish tells a base
     * download from a high one.
     */
    public static void downloadFile(String url, String key, String md5, String filePath) {

        // Task creation and start are posted through UiHandler, so downloadFile returns before the
        // download begins.
        UiHandler.post(() -> {
            DownloadItem item = DownloadManager2.getInstance()
                    .obtainImageTaskAt(key, url, md5, filePath,
                            false, new DownloadManager2.Callback() {
                        @Override
                        public void onFinish(String code, String path, boolean fromCache) {
                            Logger.info(TAG, "file download path:" + path);
                            File f = new File(path);
                            // If no file exists at the reported path nothing is recorded, so the
                            // next update check tries again.
                            if (!f.exists()) return;
                            String pmd5 = CryptoUtils.md5(f);
                            // Discard the file when its checksum does not match the configured one
                            if (!TextUtils.equals(pmd5, md5)) {
                                f.delete();
                                Logger.error(TAG, "Delete config md5:" + pmd5 + " download md5:" + md5);
                                return;
                            }

                            // The local version is set to the cloud version read at finish time.
                            // So if a config is saved during the download, its version is recorded
                            // instead of the one that started it.
                            if(TextUtils.equals(code,"30001")) {
                                SharedPrefs.putInt(LOCAL_BASE_VERSION_KEY,WebConfigManager.getBaseVersion());
                            }
                            else if(TextUtils.equals(code,"30002")){
                                SharedPrefs.putInt(LOCAL_HIGH_VERSION_KEY,WebConfigManager.getHighVersion());
                            }
                        }

                        @Override
                        public void onStart(String code) {
                        }

                        @Override
                        public void onProgress(String code, String progress) {

                        }

                        @Override
                        public void onError(String code) {

                        }
                    });
            DownloadManager2.getInstance().ensureDownloaded(item);

        });
    }
}
