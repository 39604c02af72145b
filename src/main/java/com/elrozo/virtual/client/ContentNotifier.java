/*
 * Pushes an integer value for a string key in one of two ways. DelayedPostTask, when run, posts a
 * ValueUpdater.UpdateTask to a Handler on the current thread. ProviderUpdateTask instead sends an
 * update through the ContentResolver to a provider in the caller's own package. Both are
 * Runnables, so the caller chooses the thread and the timing.
 */
package com.elrozo.virtual.client;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;

public class ContentNotifier {

    private static final String TAG = "ContentNotifier";

    public static class DelayedPostTask implements Runnable {

        Context context;
        String key;
        int value;

        public DelayedPostTask(Context context, String key, int value) {
            this.context = context;
            this.key = key;
            this.value = value;
        }

        @Override
        public void run() {
            // A Handler built without a Looper binds to the current thread's Looper, so run must
            // execute on a thread that has one, or the constructor throws.
            Handler handler = new Handler();
            handler.post(new ValueUpdater.UpdateTask(this.value, this.context, 0, this.key));
        }
    }

    public static class ProviderUpdateTask implements Runnable {
        static private final int UPDATE_TYPE = 2;
        private static String keyColumn = "key";
        private static String valueColumn = "value";
        private static String typeColumn = "type";
        private static String fileNameColumn = "file_name";
        /**
         * Every constructor overwrites this static, so all instances share the URI of whichever
         * task was created last.
         */
        public static Uri providerUri = null;

        Context context;
        String key;
        int value;

        public ProviderUpdateTask(Context context, String key, int value) {
            this.context = context;
            this.key = key;
            this.value = value;
            providerUri = Uri.parse("content://" + context.getPackageName()
                    + ClientConstants.PROVIDER_URI_SUFFIX);
        }

        private ContentResolver getResolver() {
            return context.getContentResolver();
        }

        @Override
        public void run() {
            updateProvider(key, value, ClientConstants.PROVIDER_TYPE_SUFFIX);
        }

        /**
         * The type column is always 2. Exceptions from update are printed and swallowed, and the
         * returned row count is ignored, so the caller never learns whether any row changed.
         */
        public void updateProvider(String key, int value, String fileName) {
            ContentValues values = new ContentValues();
            values.put(typeColumn, UPDATE_TYPE);
            values.put(keyColumn, key);
            values.put(valueColumn, value);
            values.put(fileNameColumn, fileName);

            try {
                getResolver().update(providerUri, values, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
