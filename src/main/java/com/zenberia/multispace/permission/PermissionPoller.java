/*
 * Waits for all-files storage access by checking once a second on its own HandlerThread, then
 * reports the outcome to a PermissionCallback. start records the start time, creates the thread
 * and schedules the first check one interval later. Each PollCallback run then either reports and
 * calls stop, or posts the next check. running, callback, handler and thread are shared between
 * the caller's thread and the poll thread, and are guarded by the instance lock that start, stop
 * and every poll take.
 */
package com.zenberia.multispace.permission;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.unity3d.tools.device.permission.StorageAccess;

public class PermissionPoller {
    private static final int MSG_POLL = 1;
    /**
     * Measured from start: a poll that runs more than 60 000 ms after start reports onTimeout
     * instead of checking, so at 1000 ms spacing a run makes about sixty checks.
     */
    private static final int TIMEOUT_MS = 60 * 1000;
    private static final int POLL_INTERVAL_MS = 1000;

    private Handler handler;
    private HandlerThread thread;
    PermissionCallback callback;
    private boolean running;
    private long startTime = 0;


    public synchronized void start(PermissionCallback callback) {
        if (running) {
            // A run that is still active is torn down before it reports anything, so its callback
            // receives neither success nor onTimeout.
            stop();
        }
        this.callback = callback;

        this.startTime = System.currentTimeMillis();
        this.running = true;

        thread = new HandlerThread(PermissionPoller.class.getSimpleName());
        thread.start();
        handler = new Handler(thread.getLooper(), new PollCallback());
        handler.sendEmptyMessageDelayed(MSG_POLL, POLL_INTERVAL_MS);
    }

    public synchronized void stop() {
        running = false;
        if (handler != null) {
            handler.removeMessages(MSG_POLL);
            handler = null;
        }
        if (thread != null) {
            thread.quitSafely();
            thread = null;
        }
        // Cleared last, after queued checks are removed, so the next start installs its own
        // callback on a fresh thread.
        this.callback = null;
    }

    // Checks all-files access once per interval until it is granted or the timeout passes.
    private class PollCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            // Holds the poller's lock, so stop() on another thread waits for this poll to finish
            // and no callback fires after stop() returns.
            synchronized (PermissionPoller.this) {
                if (!running) {
                    return false;
                }
                if (startTime + TIMEOUT_MS < System.currentTimeMillis()) {
                    if (callback != null) {
                        callback.onTimeout();
                    }
                    stop();
                }
                // The timeout branch calls stop, and this recheck keeps a timed-out run from also
                // doing a final check.
                if (!running) {
                    return false;
                }

                // Below Android 11 (R), no check is made and no new message is posted.
                if (msg.what == MSG_POLL && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    boolean allow = StorageAccess.hasAllFilesAccess();
                    if (allow) {
                        if (callback != null) {
                            callback.success();
                        }
                        stop();
                    } else {
                        // handler is null once stop has run, so no check is posted after the run
                        // has ended.
                        if (handler != null) {
                            handler.sendEmptyMessageDelayed(MSG_POLL, POLL_INTERVAL_MS);
                        }
                    }
                }
                return false;
            }
        }
    }
}
