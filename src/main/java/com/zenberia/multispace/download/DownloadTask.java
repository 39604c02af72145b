/*
 * Downloads one DownloadItem's URL over HTTP/1.1 into a temporary file next to the destination,
 * resuming from the temp file's length with a Range header, and moves the result onto the
 * destination when the body ends. start runs the whole transfer on the calling thread and reports
 * onStart, progress percentages and a final onDone or onError to every registered listener. Other
 * threads end a running transfer by setting volatile flags through stop, remove or
 * stopForCellular. The copy loop checks those flags after each buffer is written, and start clears
 * them when it returns.
 */
package com.zenberia.multispace.download;

import android.text.TextUtils;
import android.util.Log;

import com.unity3d.tools.device.FileUtil;
import com.unity3d.tools.device.LogUtils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

@SuppressWarnings("WeakerAccess")
public class DownloadTask {
    private static final String LOG_TAG = "FlashGet";
    /**
     * Used as the unknown remaining size when no Content-Length arrives, so the percentage climbs
     * toward 100 but never reaches it: after 5120 bytes it reads 50.
     */
    private static final long UNKNOWN_LENGTH_ESTIMATE = 5 * 1024;    // 5k
    private static final String CONTENT_LENGTH_HEADER = "Content-Length";
    private static final int BUFFER_SIZE = 16 * 1024; // 16k
    /**
     * One client shared by all tasks, limited to HTTP/1.1.
     */
    private static  OkHttpClient client = new OkHttpClient.Builder().protocols(Collections.singletonList(Protocol.HTTP_1_1)).build();
    private final DownloadItem item;
    private final String tempPath;  // item.filePath with a ".tmp" suffix
    /**
     * Iteration works on a snapshot, so a listener added from another thread during a download
     * does not disturb the loops in start; the list starts with loggingListener.
     */
    private CopyOnWriteArrayList<DownloadListener> listeners;
    /**
     * Written by stop, remove and stopForCellular from other threads and read by the download
     * loop; volatile makes each write visible at the loop's next check.
     */
    private volatile boolean stopRequested;
    private volatile boolean removeRequested;
    /**
     * Set when start begins and cleared by resetFlags; toggle reads it to choose between stop and
     * start.
     */
    private volatile boolean running;
    private volatile boolean cellularWarning;

    public DownloadTask(DownloadItem item) {
        // Instance field initializers run before this body, so loggingListener is already set
        // here.
        this.listeners = new CopyOnWriteArrayList<>(Arrays.asList(loggingListener));
        this.stopRequested = false;
        this.removeRequested = false;
        this.running = false;
        this.cellularWarning = false;
        this.item = item;
        this.tempPath = tempPathFor(item.filePath);

    }

    /**
     * For example, a.apk becomes a.apk.tmp; the constructor stores this path, and start resumes
     * from whatever file sits there.
     */
    public static String tempPathFor(String path) {
        return path + ".tmp";
    }

    /**
     * Always the first listener; it logs start, finish and errors with the item id and ignores
     * progress.
     */
    DownloadListener loggingListener = new DownloadListener() {
        @Override
        public void onDone() {
            Logger.debug("FlashGet", new Object[]{"onDone() called " + item.id});
        }


        @Override
        public void onError(Throwable e) {
            Logger.debug("FlashGet", new Object[]{"onError() called with: e = [" + Log.getStackTraceString(e) + "]" + item.id});

        }

        @Override
        public void onProgress(float percent) {
        }

        @Override
        public void onStart() {
            Logger.debug("FlashGet", new Object[]{"onStart() called " + item.id});

        }
    };

    private void notifyDone() {
        for (DownloadListener l : listeners) {
            l.onDone();
        }
    }

    private void resetFlags() {
        stopRequested = false;
        removeRequested = false;
        running = false;
        cellularWarning = false;
    }

    /**
     * When idle, toggle runs start on the calling thread and blocks until that download ends.
     */
    public void toggle() {
        if (running) {
            Logger.log("aborting!");
            stop();
        } else {
            Logger.log("resume");
            start();
        }
    }

    /**
     * Sets both flags, so the loop stops, reports FileRemovedException and deletes the temp file;
     * a stopForCellular in the same run still wins the choice of exception.
     */
    public void remove() {
        removeRequested = true;
        stopRequested = true;
    }

    public boolean hasListener(DownloadListener listener) {
        return listeners.contains(listener);
    }

    public void start() {
        running = true;
        File dest = new File(item.filePath);
        File temp = new File(tempPath);

        // check if file is already downloaded
        if (dest.exists() && (!temp.exists() || dest.length() == temp.length())) {
            notifyDone();
            resetFlags();
            return;
        }

        // Byte offset to resume from, taken from the temp file's length: 4000 saved bytes give the
        // header bytes=4000-.
        long rangeProgress = 0;
        // load previous state if any
        if (temp.exists()) {
            rangeProgress = temp.length();  // 之前已经下载的进度
        } else {
            // A missing temp file means a fresh download, so its folder is made and an empty file
            // is created; if that fails, onError is reported before any onStart.
            FileUtil.mkdirs(temp.getParent());
            try {
                boolean created = temp.createNewFile();
                Logger.debug("FlashGet", "created:  dest  :: " + created + "  " + temp);
            } catch (IOException e) {
                for (DownloadListener l : listeners) {
                    l.onError(e);
                }
                resetFlags();
                return;
            }
        }

        for (DownloadListener l : listeners) {
            l.onStart();
        }

        for (DownloadListener l : listeners) {
            l.onProgress(0);
        }

        String range = String.format("bytes=%s-", rangeProgress);
        String contentLengthStr = "";
        Response response = null;
        BufferedSink sink = null;
        try {
            Request request = new Request.Builder()
                    .url(item.url)
                    .get()
                    .header("Range", range)
                    .build();
            // execute blocks until the response headers arrive; any IOException it throws reaches
            // the catch below and becomes onError.
            response = client.newCall(request).execute();
            int statusCode = response.code();
            // The Content-Length of a 206 reply counts only the remaining bytes, which is why
            // totalLength later adds rangeProgress.
            contentLengthStr = response.header(CONTENT_LENGTH_HEADER, "");
            Logger.debug( "FlashGet", "status code : " + statusCode + " totalLength:" + contentLengthStr + " len:" + rangeProgress);

            // Extra handling when status code is 416
            if (statusCode >= 400) {
                // A 416 means the Range start lies past the end of the resource. A second request
                // without Range then checks whether the saved bytes already equal the full length;
                // if so, the temp file is promoted and the run ends as done. An empty or
                // non-numeric Content-Length there makes parseLong throw into the catch.
                if (statusCode == 416 && rangeProgress > 0) {
                    // Request with no range
                    final Request requestHead = new Request.Builder()
                            .url(item.url)
                            .get()
                            .build();
                    final Response responseHead = client.newCall(requestHead).execute();
                    contentLengthStr = responseHead.header(CONTENT_LENGTH_HEADER, "");
                    // Only the header is needed, so the body is closed unread.
                    responseHead.close();
                    Logger.debug( "FlashGet", "416 retry status code : "
                            + " totalLength:" + contentLengthStr + " len:" + rangeProgress);
                    // Content-Length must equals to rangeProgress.
                    if (rangeProgress == Long.parseLong(contentLengthStr)) {
                        replaceTempFile(dest, temp);
                        notifyDone();
                        resetFlags();
                        return;
                    }
                }
                // Every other status of 400 or more, and a 416 whose length does not match, ends
                // as onError with this exception.
                throw new RuntimeException("");
            }
            // A server that ignores Range answers 200 with the whole file, which then replaces the
            // saved bytes.
            if (statusCode != 206) {
                // With rangeProgress at 0, the sink below truncates instead of appending, and
                // totalLength is the Content-Length alone.
                rangeProgress = 0;
            }
            long totalLength = 0;
            if (!TextUtils.isEmpty(contentLengthStr)) {
                totalLength = Long.parseLong(contentLengthStr);
                // A Content-Length of 0 stays 0 and is treated as unknown. Example: 4000 bytes
                // saved and a 206 with Content-Length 6000 give totalLength 10000, so the first
                // report is 40 percent.
                if (totalLength != 0) {
                    totalLength = totalLength + rangeProgress;  //把累计下载的进度计算为累计进度
                }
            }
            for (DownloadListener l : listeners) {
                final double percent = rangeProgress * 100.0f / (totalLength == 0 ? UNKNOWN_LENGTH_ESTIMATE + rangeProgress : totalLength);
                l.onProgress((float) (percent));
            }

            InputStream inputStream = response.body().byteStream();
            // Appends to the partial temp file when the server sent only the rest
            sink = Okio.buffer(rangeProgress > 0 ? Okio.appendingSink(temp) : Okio.sink(temp));
            byte[] buffer = new byte[BUFFER_SIZE];
            for (; ; ) {
                // Reading
                int len = inputStream.read(buffer);
                if (len == -1) {
                    // Done
                    inputStream.close();
                    // The sink is flushed and closed before replaceTempFile reads the temp file,
                    // so every written byte is there; finally then calls resetFlags.
                    sink.flush();
                    sink.close();
                    replaceTempFile(dest, temp);
                    notifyDone();
                    return;
                }
                // Saving
                if (!temp.exists()) throw new RuntimeException("");
                sink.write(buffer, 0, len);
                // Progress
                rangeProgress += len;
                for (DownloadListener l : listeners) {
                    final double percent = rangeProgress * 100.0f / (totalLength == 0 ? UNKNOWN_LENGTH_ESTIMATE + rangeProgress : totalLength);
                    l.onProgress((float) (percent));
                }
                // Stopping
                if (stopRequested) {
                    RuntimeException arg;
                    if (cellularWarning) {
                        arg = new CellularWarningException("warning use cellular download ");
                    } else if (removeRequested) {
                        arg = new FileRemovedException("download file was removed");
                    } else {
                        arg = new AbortedException("download was aborted by user");
                    }
                    for (DownloadListener l : listeners) {
                        l.onError(arg);
                    }
                    // A plain or cellular stop keeps the temp file, so the next start resumes from
                    // its length; only a remove deletes it. Errors while closing are logged, not
                    // reported, because onError has already fired.
                    try {
                        inputStream.close();
                        sink.flush();
                        sink.close();
                        if (removeRequested) {
                            FileUtil.delete(temp);
                        }
                    } catch (Throwable ex) {
                        Logger.error(LOG_TAG, ex);
                    }
                    return;
                }
            }
        } catch (Exception e) {
            for (DownloadListener l : listeners) {
                l.onError(e);
            }
        } finally {
            // Closes what a failed status or a failed read or write leaves open.
            FileUtil.closeQuietly(sink);
            FileUtil.closeQuietly(response);
            // Runs on every path out of the try, including the returns, so running is false again
            // once start returns.
            resetFlags();
        }
    }

    /**
     * FileUtil.copy is given temp and dest; the delete runs only if copy returns normally, and its
     * result is ignored. An IOException here ends the run as onError.
     */
    private void replaceTempFile(File dest, File temp) throws IOException {
        FileUtil.copy( temp, dest);
        //noinspection ResultOfMethodCallIgnored
        temp.delete();
    }

    /**
     * The cellular flag makes the loop report CellularWarningException, and the temp file is kept.
     */
    public void stopForCellular() {
        this.stopRequested = true;
        this.cellularWarning = true;
    }

    /**
     * CopyOnWriteArrayList.add returns true and accepts duplicates, and a duplicate would be
     * called twice; a listener added mid-download receives the remaining progress and the final
     * call.
     */
    public boolean addListener(DownloadListener listener) {
        return listeners.add(listener);
    }

    /**
     * Only raises the flag; the running loop notices it after its current buffer and reports
     * AbortedException.
     */
    public void stop() {
        this.stopRequested = true;
    }

    @SuppressWarnings("WeakerAccess")
    public static class FileRemovedException extends RuntimeException {
        FileRemovedException(String detailMessage) {
            super(detailMessage);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static class AbortedException extends RuntimeException {
        AbortedException(String detailMessage) {
            super(detailMessage);
        }
    }


    @SuppressWarnings("WeakerAccess")
    public static class CellularWarningException extends RuntimeException {
        CellularWarningException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * All four callbacks run on the thread that called start.
     */
    @SuppressWarnings("WeakerAccess")
    public interface DownloadListener {

        /**
         * When this listener added to a task, call this method if the task began.
         */
        void onStart();

        /**
         * Called when the task fails, is stopped or is removed.
         */
        void onError(Throwable e);

        /**
         * Called periodically by this task.
         *
         * @param percent Downloaded percent (0 ~ 100)
         */
        void onProgress(float percent);

        /**
         * Called when the task is done, which means the file exists and completed  at {@link DownloadItem#filePath}
         * <p>
         * You can invoke {@code new File(item.filePath)} to get the file.
         */
        void onDone();
    }


}
