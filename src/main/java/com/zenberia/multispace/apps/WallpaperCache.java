/*
 * Loads a wallpaper bitmap in the background and keeps it in memory, preferring a copy saved in
 * the app's files directory over reading the system wallpaper. Two independent FutureTasks run the
 * same load; each is started with its start method and read with its matching await method, which
 * waits at most five seconds. Each load also schedules a background job that rewrites the saved
 * copy from the system wallpaper, so later loads can decode the file directly. The result lands in
 * cachedBitmap, and ready turns true once a load finishes, even when no bitmap was found.
 */
package com.zenberia.multispace.apps;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import com.zenberia.multispace.application.MultiSpaceApplication;
import com.zenberia.multispace.util.BitmapBlurUtils;
import com.zenberia.multispace.util.BitmapUtils;
import com.unity3d.tools.device.AppContext;
import com.unity3d.tools.device.UiHandler;
import com.unity3d.tools.device.log.Logger;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class WallpaperCache {
    /**
     * Name of the saved copy inside the files directory; loadWallpaperBitmap reads it and
     * saveBitmapToFile writes it, so both must keep using this same name.
     */
    private static final String wallpaperFileName = "wallpaper_bg.jpg";
    private static volatile WallpaperCache instance;
    private Context context;

    // current wallpaper bitmap
    private Bitmap cachedBitmap;
    /**
     * Becomes true after a load finishes whether or not a bitmap was found, so readers must still
     * check cachedBitmap for null.
     */
    public volatile boolean ready;

    /**
     * A FutureTask runs its callable at most once, so calling startPreload again after it has run
     * does not reload, and awaitPreload keeps returning the first result.
     */
    FutureTask<Bitmap> preloadTask = new FutureTask<Bitmap>(new Callable<Bitmap>() {
        @Override
        public Bitmap call() throws Exception {
            long start = System.currentTimeMillis();
            Bitmap bitmap = loadWallpaperBitmap();
            Logger.i("MultiSpaceApplication", "preloadWallpaperBitmap time " + (System.currentTimeMillis() - start));
            return bitmap;
        }
    });

    /**
     * Same body as preloadTask, so a second load can be started and awaited independently; both
     * tasks write the shared cachedBitmap.
     */
    FutureTask<Bitmap> secondPreloadTask = new FutureTask<Bitmap>(new Callable<Bitmap>() {
        @Override
        public Bitmap call() throws Exception {
            long start = System.currentTimeMillis();
            Bitmap bitmap = loadWallpaperBitmap();
            Logger.i("MultiSpaceApplication", "preloadWallpaperBitmap time " + (System.currentTimeMillis() - start));
            return bitmap;
        }
    });

    private WallpaperCache() {
        context = AppContext.getContext();
    }

    public static WallpaperCache getInstance() {
        if (instance == null) {
            synchronized (WallpaperCache.class) {
                if (instance == null)
                    instance = new WallpaperCache();
            }
        }
        return instance;
    }

    private File getFilesDirectory() {
        return context.getFilesDir();
    }

    private Bitmap loadWallpaperBitmap() {
        File file = new File(getFilesDirectory(), wallpaperFileName);
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            // Even when the saved file exists, the saved copy is refreshed in the background from
            // the current system wallpaper, so a wallpaper change appears on a later load.
            cacheBlurredBitmap(null);
            // A file that exists but fails to decode falls through to the system wallpaper path
            // below.
            if (bitmap != null) {
                cachedBitmap =  bitmap;
                ready = true;
                return cachedBitmap;
            }
        }

        Bitmap bitmap = fetchSystemWallpaper();
        if (bitmap != null) {
            cachedBitmap = bitmap;
            // Passes the bitmap just fetched, so the background job saves it instead of reading
            // the system wallpaper a second time.
            cacheBlurredBitmap(bitmap);
        }
        ready = true;
        return cachedBitmap;
    }

    /**
     * Returns the system wallpaper blurred with radius 25, the unblurred bitmap when blurring
     * gives null, or null when no drawable can be read or converted.
     */
    @Nullable
    private Bitmap fetchSystemWallpaper() {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        Drawable drawable = null;
        try {
            // Any failure reading the wallpaper is only logged and leaves drawable null, so the
            // method returns null.
            drawable = wallpaperManager.getDrawable();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (drawable != null) {
            Bitmap origin = BitmapUtils.drawableToBitmap(drawable);
            Bitmap blurBitmap = BitmapBlurUtils.blur(MultiSpaceApplication.getAppContext(), origin, 25f);
            if (blurBitmap != null) {
                return blurBitmap;
            } else {
                if (origin != null) {
                    return origin;
                }
            }
        }
        return null;
    }

    public boolean isSecondPreloadDone() {
        return secondPreloadTask.isDone();
    }

    /**
     * Hands the task to UiHandler.runInBackground; its result is read with awaitSecondPreload, and
     * isSecondPreloadDone polls it without blocking.
     */
    public void startSecondPreload() {
        UiHandler.runInBackground(secondPreloadTask);
    }

    public Bitmap getCachedBitmap() {
        return cachedBitmap;
    }

    /**
     * Blocks the caller up to five seconds. It returns null on timeout, interruption or a failed
     * load, and a task that was never started also yields null after the full wait.
     */
    public Bitmap awaitSecondPreload() {
        try {
            return secondPreloadTask.get(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same waiting rules as awaitSecondPreload, applied to the first task.
     */
    public Bitmap awaitPreload() {
        try {
            return preloadTask.get(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void startPreload() {
        UiHandler.runInBackground(preloadTask);
    }

    /**
     * Runs in the background so loaders never wait for the save; a null original means the job
     * reads the system wallpaper itself.
     */
    private void cacheBlurredBitmap(Bitmap original) {
        UiHandler.runInBackground(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = original;
                if (bitmap == null) {
                    bitmap = fetchSystemWallpaper();
                }
                if (bitmap != null) {
                    Bitmap blurBitmap = BitmapUtils.prepareForSave(bitmap);
                    saveBitmapToFile(blurBitmap);
                }
            }
        });
    }

    private void saveBitmapToFile(Bitmap bitmap) {
        File file = getFilesDirectory();
        // Writes nothing when the files directory is unavailable, so the next load falls back to
        // the system wallpaper.
        if (file != null && file.exists()) {
            String wallpaperPath = file.getAbsolutePath();
            BitmapUtils.saveBitmap(bitmap, wallpaperPath, wallpaperFileName, Bitmap.CompressFormat.JPEG);
        }
    }
}
