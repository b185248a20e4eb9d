/*
 * Stores all of the SDK's string and boolean values in one private SharedPreferences file, read
 * with caller-given defaults.
 */
package com.cmcc.sso.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * the SDK's one SharedPreferences file
 */
public final class PrefsStore {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("cmcc_sso_sp", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // commit writes synchronously, so a value is readable as soon as this returns;
        // TestSupport.connectTo depends on this when it polls "connectUrl".
        prefs(context).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }
}
