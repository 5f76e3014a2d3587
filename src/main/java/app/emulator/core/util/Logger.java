/*
 * Forwards info and error messages to Android's Log under the given tag.
 */
package app.emulator.core.util;

import android.util.Log;

public final class Logger {
    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
