/*
 * Holds the state of one download: its id, source URL, destination path, whether it may resume, a
 * callback, a progress value, a queued flag, and a status kept private behind a getter and setter.
 * The constructor only logs empty or unparseable values and stores them anyway. Two nested
 * subclasses add a total length or a string tag and pass everything else to the base constructor.
 */
package com.zenberia.multispace.download;

import android.text.TextUtils;
import android.util.Log;

import com.zenberia.multispace.download2.DownloadManager2.Callback;

import okhttp3.HttpUrl;

@SuppressWarnings("WeakerAccess")
public class DownloadItem {

    public String id;
    public String url;
    public String filePath;
    public float progress;
    public boolean queued;
    public boolean resumable;
    public Callback callback;
    /**
     * Holds one of the DownloadStatus constants and starts as IDLE from the initializer block.
     */
    private int status;

    //注意status和对应的progress所代表的含义
    {
        id = "";
        url = "";
        filePath = "";
        status = DownloadStatus.IDLE;
        progress = 0;
        queued = false;
        resumable = false;
    }

    /**
     * The instance initializer runs first, so status starts as IDLE, progress as 0 and queued as
     * false; the five arguments then overwrite the other defaults, nulls included.
     */
    public DownloadItem(String id, String url, String filePath, boolean resumable, Callback callback) {
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(filePath))
            Log.e("DownloadMgr", "DownloadItem id/url/filePath is empty.");
        if (TextUtils.isEmpty(url))
            Log.e("DownloadMgr", "the download url is empty");

        // HttpUrl.parse returns null for a URL it cannot read, and the item is still built.
        if (HttpUrl.parse(url) == null)
            Log.e("DownloadMgr", "DownloadItem unexpected url: " + url);

        this.id = id;
        this.filePath = filePath;
        this.url = url;
        this.callback = callback;
        this.resumable = resumable;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public static class DownloadItemWithLength extends DownloadItem {
        public long totalLength = 0;


        public DownloadItemWithLength(String id, String url, String path, boolean resumable, long totalLength, Callback callback) {
            super(id, url, path, resumable, callback);
            this.totalLength = totalLength;
        }
    }

    public static class DownloadItemWithTag extends DownloadItem {
        public String tag;


        public DownloadItemWithTag(String id, String url, String path, boolean resumable, String tag, Callback callback) {
            super(id, url, path, resumable, callback);
            this.tag = tag;
        }
    }

    @Override
    public String toString() {
        return "DownloadItem{" +
                "id='" + id + '\'' +
                ", url='" + url + '\'' +
                ", filePath='" + filePath + '\'' +
                ", status=" + status +
                ", progress=" + progress +
                '}';
    }
}
