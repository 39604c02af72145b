// Stand-in for the app's billing (Play Billing is not served here): answers unpaid.
package com.zenberia.multispace.pay;

public class PayManager {
    private static final PayManager INSTANCE = new PayManager();

    /** Only test code sets this. */
    static boolean purchased;

    public static PayManager getInstance() {
        return INSTANCE;
    }

    public boolean isPurchased() {
        return purchased;
    }
}
