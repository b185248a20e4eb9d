/*
 * Gates Android log calls by a static level. A message is written only while the level is below
 * the threshold for its kind: debug 3, info 4, warn 5, error 6. The level starts at 0, so every
 * kind logs. resetLevel sets it to 10, which silences all of them. For example, at level 4, debug
 * and info are suppressed while warn and error still log. isLevelChanged reports whether the level
 * differs from 10.
 */
package com.cmcc.sso.util;

import android.util.Log;

public final class SsoLogger {
    private static int defaultLevel = 10;
    private static int level = 0;

    public static void resetLevel() {
        level = defaultLevel;
    }

    public static void logDebug(String message) {
        logDebugWithTag("CMCC_SSO", message);
    }

    public static void logDebugWithTag(String tag, String message) {
        if (level < 3) {
            Log.d(tag, message);
        }
    }

    public static void logError(String tag, String message, Throwable t) {
        if (level < 6) {
            Log.e(tag, message, t);
        }
    }

    public static void logInfo(String message) {
        if (level < 4) {
            Log.i("CMCC_SSO", message);
        }
    }

    public static void logWarnWithTag(String tag, String message) {
        if (level < 5) {
            Log.w(tag, message);
        }
    }

    public static boolean isLevelChanged() {
        return level != defaultLevel;
    }

    public static void logWarn(String message) {
        logWarnWithTag("CMCC_SSO", message);
    }

    public static void logErrorWithTag(String tag, String message) {
        if (level < 6) {
            Log.e(tag, message);
        }
    }

    public static void logErrorMessage(String message) {
        logErrorWithTag("CMCC_SSO", message);
    }
}
