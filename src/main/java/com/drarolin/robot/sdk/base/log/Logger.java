/*
 * Passes tagged debug and error messages, unchanged, straight to android.util.Log.
 */
package com.drarolin.robot.sdk.base.log;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
