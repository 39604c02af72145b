/*
 * Runs file downloads on a fixed pool of three worker threads and reports their state back on the
 * main thread. Callers first get an item from one of the obtain methods, which hand back the same
 * object for the same url and size, or for the same url in the image case. They then pass it to
 * ensureDownloaded or ensureApkDownloaded, which either report an existing file through onFinish
 * with fromCache true or call startDownload. startDownload wraps the item in a DownloadTask,
 * records it in runningTasks by id and runs it on the executor. TaskProgressListener updates the
 * item's status on the worker thread and posts listener and callback notifications to the main
 * looper.
 */
package com.zenberia.multispace.download2;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.zenberia.multispace.R;
import com.zenberia.multispace.application.MultiSpaceApplication;
import com.zenberia.multispace.download.DownloadItem;
import com.zenberia.multispace.download.DownloadStatus;
import com.zenberia.multispace.download.DownloadTask;
import com.unity3d.tools.device.AppContext;
import com.unity3d.tools.device.CryptoUtils;
import com.unity3d.tools.device.LogUtils.Logger;
import com.unity3d.tools.device.NetworkUtil;
import com.unity3d.tools.device.UiHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A single process-wide object is reached through getInstance, since the constructor is private.
 */
public class DownloadManager2 {
    public static final String LOG_TAG = "DownloadMgr";
    public static final String CODE_30001 = "30001";
    public static final String CODE_10002 = "10002";
    public static final String CODE_20001 = "20001";
    public static final String CODE_20002 = "20002";
    public static final String CODE_30002 = "30002";

    /**
     * Sizes both the executor and the initial capacity of runningTasks, so at most three tasks run
     * at once and later ones wait in the executor's queue.
     */
    private static final int MAX_THREADS = 3;
    private static volatile DownloadManager2 instance;

    private final Map<String, DownloadItem.DownloadItemWithLength> tasksByKey;
    /**
     * Items from the image obtain methods, keyed by url alone.
     */
    private final Map<String, DownloadItem.DownloadItemWithTag> fileTasks;
    private List<TaskListener> listeners;
    /**
     * Holds the DownloadTask for each item id from startDownload until onDone, a generic error or
     * cancel removes it.
     */
    private final Map<String, DownloadTask> runningTasks;
    private ExecutorService executor;
    private Handler mainHandler;

    /**
     * Called on the main thread for task events, but synchronously on the caller's thread when the
     * ensure methods fail fast, reuse a file, or startDownload finds no network.
     */
    public interface Callback {
        void onStart(String id);

        void onProgress(String id, String progress);

        /**
         * fromCache is true only when an ensure method reused an existing file, and false after a
         * real download.
         */
        void onFinish(String id, String filePath, boolean fromCache);

        void onError(String id);
    }

    /**
     * One instance is attached per started task; it changes the item on the worker thread and
     * defers all notifications to mainHandler.
     */
    private class TaskProgressListener implements DownloadTask.DownloadListener {
        private final DownloadItem task;

        TaskProgressListener(DownloadItem taskItem) {
            this.task = taskItem;
        }

        @Override
        public void onProgress(float progress) {
            task.setStatus(DownloadStatus.DOWNLOADING);
            // The whole percent is captured before overwriting, so the posted callback fires only
            // when it changes. Going from 41.7 to 41.9 reports nothing, while 41.9 to 42.1 reports
            // "42". Listeners still get every update.
            int lastPercent = (int) task.progress;
            task.progress = progress;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyListeners(task);
                    if (task.callback != null) {
                        // This reads progress when the runnable runs, which may already be later
                        // than the value that queued it.
                        int currentPercent = (int) task.progress;
                        if (currentPercent != lastPercent) {
                            task.callback.onProgress(task.id, String.valueOf(currentPercent));
                        }
                    }
                }
            });
        }

        @Override
        public void onStart() {
            task.setStatus(DownloadStatus.DOWNLOADING);
            // Progress is reset so a restarted item reports from zero instead of its previous
            // value.
            task.progress = 0.0f;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyListeners(task);
                    if (task.callback != null) {
                        task.callback.onStart(task.id);
                    }
                }
            });
        }

        @Override
        public void onDone() {
            task.setStatus(DownloadStatus.COMPLETED);
            task.progress = 100.0f;
            // Clearing queued lets startDownload accept this item again.
            task.queued = false;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyListeners(task);
                    if (task.callback != null) {
                        task.callback.onFinish(task.id, task.filePath, false);
                    }
                }
            });
            // Removal makes cancel return false for a finished item.
            runningTasks.remove(task.id);
        }

        @Override
        public void onError(Throwable e) {
            Logger.error(LOG_TAG, e);
            // Only the generic branch removes the task from runningTasks. After an abort, a
            // removed file or a cellular warning the entry stays, so cancel can still find and
            // stop it.
            if (e instanceof DownloadTask.AbortedException) {
                this.task.setStatus(DownloadStatus.PAUSED);
            } else if (e instanceof DownloadTask.FileRemovedException) {
                this.task.setStatus(DownloadStatus.IDLE);
            } else if (e instanceof DownloadTask.CellularWarningException) {
                this.task.setStatus(DownloadStatus.WAITING);
            } else {
                this.task.setStatus(DownloadStatus.ERROR);
                runningTasks.remove(this.task.id);
            }
            // queued is cleared in every branch so the item can be started again.
            this.task.queued = false;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyListeners(task);
                    if (task.callback != null) {
                        // onError reaches the callback for all four exception kinds, pauses
                        // included.
                        task.callback.onError(task.id);
                    }
                }
            });
        }
    }

    private DownloadManager2() {
        this.tasksByKey = new ConcurrentHashMap();
        this.fileTasks = new ConcurrentHashMap();
        this.listeners = new ArrayList();
        this.runningTasks = new ConcurrentHashMap(MAX_THREADS);
        this.executor = Executors.newFixedThreadPool(MAX_THREADS);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns at once for an item already queued. Without a network it shows a toast, reports
     * onError and leaves the item unqueued.
     */
    public void startDownload(final DownloadItem item) {
        if (item.queued) {
            return;
        }
        if (!NetworkUtil.isNetworkAvailable()) {
            UiHandler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MultiSpaceApplication.getInstance(), MultiSpaceApplication.getInstance().getString(R.string.network_send_error), Toast.LENGTH_LONG).show();
                }
            });
            Callback callback = item.callback;
            if (callback != null) {
                callback.onError(item.id);
            }
            return;
        }
        DownloadTask task = new DownloadTask(item);
        task.addListener(new TaskProgressListener(item));
        // The task is registered before it is submitted, so cancel can find it even before a
        // worker picks it up.
        this.runningTasks.put(item.id, task);
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                task.start();
            }
        });
        // Set after submission, so a second call for the same item returns early.
        item.queued = true;
    }

    protected void notifyListeners(DownloadItem item) {
        for (TaskListener listener : this.listeners) {
            listener.onTaskUpdate(item);
        }
    }

    /**
     * Returns true only when the item's id is in runningTasks; the status becomes PAUSED at once
     * rather than through the listener. It returns false for null or a task that is not running.
     */
    public synchronized boolean cancel(DownloadItem item) {
        if (item != null) {
            if (this.runningTasks.containsKey(item.id)) {
                this.runningTasks.remove(item.id).stop();
                item.setStatus(DownloadStatus.PAUSED);
                return true;
            }
        }
        return false;
    }

    /**
     * Double-checked locking; instance is volatile so other threads see a fully constructed
     * object.
     */
    public static DownloadManager2 getInstance() {
        if (instance == null) {
            synchronized (DownloadManager2.class) {
                if (instance == null) {
                    instance = new DownloadManager2();
                }
            }
        }
        return instance;
    }

    /**
     * The item must be a DownloadItemWithTag, as made by the image obtain methods, or the cast
     * throws. A resumable item always loses its existing file and downloads again. A non-resumable
     * one reuses the file, or deletes it and downloads if the check fails.
     */
    public synchronized void ensureDownloaded(DownloadItem item) {
        DownloadItem.DownloadItemWithTag tagItem = (DownloadItem.DownloadItemWithTag) item;
        if (TextUtils.isEmpty(item.url) || TextUtils.isEmpty(item.filePath)) {
            if (item.callback != null) {
                item.callback.onError(item.id);
            }
            return;
        } else {
            File cacheFile = new File(item.filePath);
            if (tagItem.resumable) {
                if (cacheFile.exists()) {
                    cacheFile.delete();
                }
            } else if (cacheFile.exists()) {
                // An empty tag means any existing file is accepted without hashing.
                if (TextUtils.isEmpty(tagItem.tag) || CryptoUtils.md5(cacheFile).equals(tagItem.tag)) {
                    if (item.callback != null) {
                        item.callback.onFinish(item.id, item.filePath, true);
                    }
                    return;
                }
                cacheFile.delete();
            }
            startDownload(item);
        }
    }

    /**
     * The item must be a DownloadItemWithLength, as made by obtainTask or obtainTaskAt, or the
     * cast throws. Otherwise it follows ensureDownloaded, checking the package archive instead of
     * a hash.
     */
    public synchronized void ensureApkDownloaded(DownloadItem item) {
        DownloadItem.DownloadItemWithLength lengthItem = (DownloadItem.DownloadItemWithLength) item;
        if (TextUtils.isEmpty(item.url) || TextUtils.isEmpty(item.filePath)) {
            if (item.callback != null) {
                item.callback.onError(item.id);
            }
            return;
        }
        File cacheFile = new File(item.filePath);
        if (lengthItem.resumable) {
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
        } else if (cacheFile.exists()) {
            // A cached APK is reused only if its version code reaches the expected one
            PackageInfo info = AppContext.getContext().getPackageManager().getPackageArchiveInfo(item.filePath, PackageManager.GET_ACTIVITIES);
            // info is null when the file cannot be parsed as a package, and such a file is deleted
            // and downloaded again.
            if (info == null || info.versionCode < lengthItem.totalLength) {
                cacheFile.delete();
            } else {
                if (item.callback != null) {
                    item.callback.onFinish(item.id, item.filePath, true);
                }
                return;
            }
        }
        startDownload(item);
    }

    /**
     * ArrayList.remove drops only the first matching registration.
     */
    public void removeListener(TaskListener taskListener) {
        this.listeners.remove(taskListener);
    }

    /**
     * The path comes from the url via DownloadPaths. For an existing key only the callback is
     * replaced; taskId, path and resumable keep their first values.
     */
    public synchronized DownloadItem obtainTask(String taskId, String url, long fileSize, boolean resumable, Callback callback) {
        DownloadItem.DownloadItemWithLength task;
        String key = url + fileSize;
        task = tasksByKey.get(key);
        if (task == null) {
            task = new DownloadItem.DownloadItemWithLength(taskId, url, DownloadPaths.getFilePath(url), resumable, fileSize, callback);
            tasksByKey.put(key, task);
        } else {
            task.callback = callback;
        }
        return task;
    }

    /**
     * For an existing key the stored path is kept, so a different filePath here has no effect.
     */
    public synchronized DownloadItem obtainTaskAt(String taskId, String url, String filePath, long fileSize, boolean resumable, Callback callback) {
        DownloadItem.DownloadItemWithLength task;
        String key = url + fileSize;
        task = tasksByKey.get(key);
        if (task == null) {
            task = new DownloadItem.DownloadItemWithLength(taskId, url, filePath, resumable, fileSize, callback);
            tasksByKey.put(key, task);
        } else {
            task.callback = callback;
        }
        return task;
    }

    /**
     * The path is named by the url's MD5. An existing item gets the new tag and callback but keeps
     * its path and resumable flag.
     */
    public DownloadItem obtainImageTask(String taskId, String url, String tag, boolean resumable, Callback callback) {
        DownloadItem.DownloadItemWithTag task = fileTasks.get(url);
        if (task == null) {
            task = new DownloadItem.DownloadItemWithTag(taskId, url, ImagePaths.getImagePath(url), resumable, tag, callback);
            fileTasks.put(url, task);
        } else {
            task.tag = tag;
            task.callback = callback;
        }
        return task;
    }

    public DownloadItem obtainImageTaskAt(String taskId, String url, String tag, String filePath, boolean resumable, Callback callback) {
        DownloadItem.DownloadItemWithTag task = fileTasks.get(url);
        if (task == null) {
            task = new DownloadItem.DownloadItemWithTag(taskId, url, filePath, resumable, tag, callback);
            fileTasks.put(url, task);
        } else {
            // A new config may give the same url a new checksum or path.
            task.tag = tag;
            task.filePath = filePath;
            task.callback = callback;
        }
        return task;
    }

    /**
     * Duplicates are kept, so a listener added twice is notified twice per update.
     */
    public void addListener(TaskListener taskListener) {
        this.listeners.add(taskListener);
    }

    /**
     * Called on the main thread for every status or progress change of any started task.
     */
    public interface TaskListener {
        void onTaskUpdate(DownloadItem task);
    }
}
