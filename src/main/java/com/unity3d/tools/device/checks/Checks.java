/*
 * Argument checks that throw an unchecked RuntimeException carrying the caller's message on
 * failure.
 */
package com.unity3d.tools.device.checks;

public class Checks {

    public static <T> T requireNotNull(T object, String message) {

        if (object != null) {
            return object;
        }
        fail(message);
        // Never reached, because fail always throws.
        return null;
    }

    public static void fail(String message) {
        throw new RuntimeException(message);
    }
}
