// Stand-in for the virtual-app sandbox's crash callback (not served here).
package com.elrozo.virtual.client.core;

public abstract class o0oOoooOoo00o_2 {
    // an uncaught exception on a thread
    public abstract void Oo00oOooOoooO(Thread thread, Throwable throwable);

    // any other error
    public abstract void Oo00oOooOoooO(Throwable throwable);
}
