// Stand-in for the virtual-app sandbox's value updater (not served here): the task writes the
// value to the host's provider.
package com.elrozo.virtual.client;

import android.content.Context;

public class ValueUpdater {

    public static class UpdateTask implements Runnable {
        private final int value;
        private final Context context;
        private final String key;

        public UpdateTask(int value, Context context, int type, String key) {
            this.value = value;
            this.context = context;
            this.key = key;
        }

        @Override
        public void run() {
            new ContentNotifier.ProviderUpdateTask(context, key, value).run();
        }
    }
}
