/*
 * Two ways to reach shared preferences: the app-wide default file, which CfgMgr uses for the
 * server setting, and a named file opened in private mode.
 */
package com.norbelia.boc.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MyPrefUtils {

    private MyPrefUtils() {
        // prevent instantiation
        throw new AssertionError();
    }

    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getPrefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
