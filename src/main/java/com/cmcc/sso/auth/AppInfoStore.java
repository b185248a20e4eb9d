package com.cmcc.sso.auth;

import android.content.Context;

public final class AppInfoStore {
    public static String[] getAppInfo(Context context, String appId) { throw new UnsupportedOperationException("TODO"); }
    public static void saveAppInfo(Context context, String appId, String sourceId, String apptype, String excode, String sign) { throw new UnsupportedOperationException("TODO"); }
}
