/*
 * Thin wrappers that send info and debug lines to android.util.Log under the caller's tag.
 */
package com.galsaza.action.log.printer;

import android.util.Log;

public class LogHelper {
    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
