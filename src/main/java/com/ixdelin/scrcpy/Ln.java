/*
 * Sends debug and warning messages to the Android log under the single tag "scrcpy", which
 * ServerTest reads back through ShadowLog.
 */
package com.ixdelin.scrcpy;

import android.util.Log;

/**
 * Logs through android.util.Log under one tag.
 */
public final class Ln {
    private static final String TAG = "scrcpy";

    private Ln() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }
}
