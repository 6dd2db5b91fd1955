/*
 * Loads the setenv native library once, when the class is initialized, and exposes SetEnv to set
 * an environment variable natively.
 */
package com.calbevel;

import android.util.Log;

public class Tools {
    private static final String TAG = "Tools";

    public Tools() {
    }

    public native void SetEnv(String name, String value);

    static {
        // Load failures are only logged, so the class still initializes and a later SetEnv call
        // throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("setenv");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "UnsatisfiedLinkError: " + e.getMessage());
        } catch (SecurityException e) {
            Log.e(TAG, "SecurityException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }
}
