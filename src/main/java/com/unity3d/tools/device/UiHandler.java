/*
 * Holds two process-wide runners: a Handler on the main looper for UI work and a cached thread
 * pool for background work. The post-style methods always enqueue, even on the main thread, while
 * the runOn methods run inline there.
 */
package com.unity3d.tools.device;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One main-thread Handler for UI work and one executor for background work.
 */
public class UiHandler {
    /**
     * Bound to the main looper at class load, so the class may first be touched from any thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    public static void post(Runnable r) {
        sHandler.post(r);
    }

    public static void postDelayed(Runnable r, long delayMillis) {
        sHandler.postDelayed(r, delayMillis);
    }

    public static void removeCallbacks(Runnable r) {
        // Drops only pending posts of this same Runnable instance.
        sHandler.removeCallbacks(r);
    }

    /**
     * Runs at once when already on the main thread, else posts to it.
     */
    public static void runOnUiThread(Runnable r) {
        // On the main thread r finishes before this call returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            sHandler.post(r);
        }
    }

    public static void runOnUi(Runnable r) {
        runOnUiThread(r);
    }

    public static void runOnMainThread(Runnable r) {
        runOnUiThread(r);
    }

    public static void postToUi(Runnable r) {
        sHandler.post(r);
    }

    public static void postToMain(Runnable r) {
        sHandler.post(r);
    }

    public static void runInBackground(Runnable r) {
        sExecutor.execute(r);
    }

    public static void runAsync(Runnable r) {
        sExecutor.execute(r);
    }
}
