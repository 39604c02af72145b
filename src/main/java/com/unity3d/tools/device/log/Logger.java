/*
 * Funnels many aliases into one private print: each public method only chooses a priority, debug,
 * info, warn or error, and a tag, falling back to the fixed TAG when it takes none.
 */
package com.unity3d.tools.device.log;

import android.util.Log;

/**
 * The logging facade behind every logger name: joins the args with spaces and prints them
 * through android.util.Log; a Throwable among the args is printed with its stack trace.
 */
public class Logger {
    private static final String TAG = "Logger";

    /**
     * A lone String picks this overload over d(String tag, Object...), since fixed arity is
     * preferred, so d("x") logs "x" under TAG, not an empty line under tag "x".
     */
    public static void d(String msg) {
        print(Log.DEBUG, TAG, msg);
    }

    public static void debug(String msg) {
        print(Log.DEBUG, TAG, msg);
    }

    public static void log(String msg) {
        print(Log.DEBUG, TAG, msg);
    }

    public static void d(String tag, Object... args) {
        print(Log.DEBUG, tag, args);
    }

    public static void debug(String tag, Object... args) {
        print(Log.DEBUG, tag, args);
    }

    public static void log(String tag, Object... args) {
        print(Log.DEBUG, tag, args);
    }

    public static void logMessage(String tag, Object... args) {
        print(Log.DEBUG, tag, args);
    }

    public static void i(String tag, Object... args) {
        print(Log.INFO, tag, args);
    }

    public static void info(String tag, Object... args) {
        print(Log.INFO, tag, args);
    }

    public static void logInfo(String tag, Object... args) {
        print(Log.INFO, tag, args);
    }

    public static void w(String tag, Object... args) {
        print(Log.WARN, tag, args);
    }

    public static void warn(String tag, Object... args) {
        print(Log.WARN, tag, args);
    }

    public static void logWarn(String tag, Object... args) {
        print(Log.WARN, tag, args);
    }

    public static void logWarning(String tag, Object... args) {
        print(Log.WARN, tag, args);
    }

    public static void e(String tag, Object... args) {
        print(Log.ERROR, tag, args);
    }

    public static void error(String tag, Object... args) {
        print(Log.ERROR, tag, args);
    }

    public static void logError(String tag, Object... args) {
        print(Log.ERROR, tag, args);
    }

    public static void logException(String tag, Object... args) {
        print(Log.ERROR, tag, args);
    }

    /**
     * A Throwable is not a String, so log(t) lands here rather than on log(String tag, Object...)
     * and prints the stack trace under TAG.
     */
    public static void log(Throwable t) {
        print(Log.ERROR, TAG, t);
    }

    public static void printError(Throwable t) {
        print(Log.ERROR, TAG, t);
    }

    private static void print(int priority, String tag, Object... args) {
        StringBuilder sb = new StringBuilder();
        for (Object arg : args) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // A null argument prints as "null"; for example print(Log.WARN, "Net", "retry", 3)
            // logs "retry 3" under tag "Net".
            sb.append(arg instanceof Throwable ? Log.getStackTraceString((Throwable) arg) : arg);
        }
        // Everything goes out in one Log.println call, so a message, stack traces included, is a
        // single entry.
        Log.println(priority, tag, sb.toString());
    }
}
