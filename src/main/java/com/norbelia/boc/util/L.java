/*
 * Thin wrapper over android.util.Log that prepends a fixed prefix to every tag and lets the app
 * switch logging off, or raise the minimum level, at run time. These settings are static and
 * shared by all callers.
 */
package com.norbelia.boc.util;

import android.text.TextUtils;
import android.util.Log;

public class L {

    private static boolean mEnabled = true;
    /**
     * Compared against the Log priority constants; after setLogLevel(Log.WARN), v, d and i return
     * 0 without logging, while w and e still write.
     */
    private static int mLogLevel = Log.VERBOSE;
    private static String PREFIX = "示例机构定制版 - ";

    public static void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public static boolean isEnabled() {
        return mEnabled;
    }

    public static void setLogLevel(int logLevel) {
        mLogLevel = logLevel;
    }

    public static int v(String tag, String msg) {
        // Null or empty messages are dropped. Each method returns 0 when it logs nothing, and
        // otherwise returns whatever Log returns.
        return (mEnabled && mLogLevel <= Log.VERBOSE && !TextUtils.isEmpty(msg)) ? Log.v(PREFIX + tag, msg) : 0;
    }

    public static int d(String tag, String msg) {
        return (mEnabled && mLogLevel <= Log.DEBUG && !TextUtils.isEmpty(msg)) ? Log.d(PREFIX + tag, msg) : 0;
    }

    public static int i(String tag, String msg) {
        return (mEnabled && mLogLevel <= Log.INFO && !TextUtils.isEmpty(msg)) ? Log.i(PREFIX + tag, msg) : 0;
    }

    public static int w(String tag, String msg) {
        return (mEnabled && mLogLevel <= Log.WARN && !TextUtils.isEmpty(msg)) ? Log.w(PREFIX + tag, msg) : 0;
    }

    public static int w(String tag, String msg, Throwable tr) {
        return (mEnabled && mLogLevel <= Log.WARN && !TextUtils.isEmpty(msg)) ? Log.w(PREFIX + tag, msg, tr) : 0;
    }

    public static int e(String tag, String msg) {
        return (mEnabled && mLogLevel <= Log.ERROR && !TextUtils.isEmpty(msg)) ? Log.e(PREFIX + tag, msg) : 0;
    }

    public static int e(String tag, String msg, Throwable tr) {
        return (mEnabled && mLogLevel <= Log.ERROR && !TextUtils.isEmpty(msg)) ? Log.e(PREFIX + tag, msg, tr) : 0;
    }
}
