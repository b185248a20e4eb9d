package com.cmcc.sso.auth;

import android.content.Context;

public final class KeyHandlerNative {
    public static void init(Context context) { throw new UnsupportedOperationException("TODO"); }
    public static boolean a(Context context, String uname, String nonce, String secret, long lifetime, String btid, long sqn, String authHeader, String mac) { throw new UnsupportedOperationException("TODO"); }
    public static boolean c(Context context, String uname, String nonce, String secret, long lifetime, String btid, long sqn, String authHeader, String mac) { throw new UnsupportedOperationException("TODO"); }
    public static String getToken(Context context, String username, String sourceId, long sqn) { throw new UnsupportedOperationException("TODO"); }
    public static String getBtid(Context context, String username) { throw new UnsupportedOperationException("TODO"); }
}
