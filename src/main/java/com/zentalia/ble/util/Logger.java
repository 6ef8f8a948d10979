/*
 * Static log front end with one shared LogConfig that starts with debug on; setConfig swaps it for
 * every caller at once.
 */
package com.zentalia.ble.util;

import android.util.Log;

/**
 * Error lines always go to android.util.Log; debug lines only while LogConfig allows them.
 */
public class Logger {
    private static LogConfig config = new LogConfig(true);

    public static void setConfig(LogConfig logConfig) {
        // A null config is ignored, so the current setting stays.
        if (logConfig != null) {
            config = logConfig;
        }
    }

    public static void debug(String tag, String msg) {
        if (config.debug) {
            Log.d(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static class LogConfig {
        private boolean debug;

        public LogConfig(boolean debug) {
            this.debug = debug;
        }
    }
}
