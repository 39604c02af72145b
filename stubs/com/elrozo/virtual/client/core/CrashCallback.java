// Stand-in for the virtual-app sandbox's crash callback (not served here).
package com.elrozo.virtual.client.core;

public abstract class CrashCallback {
    // an uncaught exception on a thread
    public abstract void onUncaughtException(Thread thread, Throwable throwable);

    // any other error
    public abstract void onError(Throwable throwable);
}
