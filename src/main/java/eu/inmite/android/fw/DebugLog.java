/*
 * Static wrapper over android.util.Log that filters by a global switch and fills in a default tag.
 * setDebugLoggingEnabled and setDefaultLogTag may be called at any time from any thread, and later
 * log calls see the new values.
 */
package eu.inmite.android.fw;

import android.util.Log;

/**
 * Logging for the whole app. Verbose and debug output is written only while debug logging is
 * enabled (App turns it off for release builds); info, warnings, errors and wtf are always written.
 * Calls without a tag use the default tag (the package name once App has started).
 */
public final class DebugLog {

    /**
     * Volatile so a change made on one thread is seen by log calls on other threads without
     * locking. Debug output stays on until something switches it off.
     */
    private static volatile boolean sDebugLoggingEnabled = true;
    private static volatile String sDefaultTag = "App";

    private DebugLog() {
    }

    public static void setDebugLoggingEnabled(boolean enabled) {
        sDebugLoggingEnabled = enabled;
    }

    public static void setDefaultLogTag(String tag) {
        sDefaultTag = tag;
    }

    public static void v(String msg) {
        v(sDefaultTag, msg);
    }

    public static void v(String tag, String msg) {
        if (sDebugLoggingEnabled) {
            // String.valueOf turns a null message into "null", so callers may pass null without
            // the log call failing.
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void d(String msg) {
        d(sDefaultTag, msg);
    }

    public static void d(String tag, String msg) {
        if (sDebugLoggingEnabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String msg) {
        i(sDefaultTag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    /**
     * The untagged w and e variants always write under the current default tag. Only e also has a
     * tagged form.
     */
    public static void w(String msg) {
        Log.w(sDefaultTag, String.valueOf(msg));
    }

    public static void w(String msg, Throwable t) {
        Log.w(sDefaultTag, String.valueOf(msg), t);
    }

    public static void e(String msg) {
        Log.e(sDefaultTag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String msg, Throwable t) {
        Log.e(sDefaultTag, String.valueOf(msg), t);
    }

    /**
     * "Should never happen" failures. Written as errors: Log.wtf may end the process.
     */
    public static void wtf(String msg) {
        // The message is concatenated, so a null msg prints as "WTF: null".
        Log.e(sDefaultTag, "WTF: " + msg);
    }

    public static void wtf(String msg, Throwable t) {
        Log.e(sDefaultTag, "WTF: " + msg, t);
    }
}
