/*
 * Gates Android logging behind one debug flag held by a shared singleton. Every static logging
 * method reads that flag first, so nothing is written until init(true) has run on the instance
 * that getInstance returns; the flag starts false.
 */
package jp.selvonia.samurai.util;

import android.util.Log;

public class LogUtil {

    private static LogUtil instance = new LogUtil();

    private boolean debugMode = false;

    public static LogUtil getInstance() {
        if (instance == null) {
            instance = new LogUtil();
        }
        return instance;
    }

    /**
     * A null argument is unboxed when passed to setDebugMode and throws a NullPointerException.
     */
    public void init(Boolean debugMode) {
        setDebugMode(debugMode);
    }

    public static void v(String tag, String msg) {
        if (getInstance().isDebugMode())
            Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        d(tag, msg, false);
    }

    /**
     * With withStackTrace set, a new Throwable is passed so Log.d also prints the caller's stack.
     */
    public static void d(String tag, String msg, boolean withStackTrace) {
        if (getInstance().isDebugMode()) {
            if (withStackTrace) {
                Log.d(tag, msg, new Throwable());
            } else {
                Log.d(tag, msg);
            }
        }
    }

    public static void i(String tag, String msg) {
        if (getInstance().isDebugMode())
            Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (getInstance().isDebugMode())
            Log.w(tag, msg);
    }

    /**
     * String.valueOf turns a null msg into the text "null" before it reaches Log.e.
     */
    public static void e(String tag, String msg) {
        if (getInstance().isDebugMode())
            Log.e(tag, String.valueOf(msg));
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    private void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

}
