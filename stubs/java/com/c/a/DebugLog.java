// Stand-in for the app's debug-logging library (not served here): writes each value to Log.
package com.c.a;

import android.util.Log;

public final class DebugLog {
    private static final String TAG = "DebugLog";

    private DebugLog() {
    }

    public static void log(Object value) {
        Log.d(TAG, String.valueOf(value));
    }

    // Marks that a place in the code was reached.
    public static void log() {
        Log.d(TAG, "reached");
    }
}
