// Stand-in for the virtual-app sandbox's constants (not served here).
package com.elrozo.virtual.client.env;

public class Constants {
    // action of the home-screen shortcut intents, handled by the host's shortcut activity
    public static final String ACTION_SHORTCUT = "com.elrozo.virtual.action.SHORTCUT";
}
