package com.cmcc.sso.auth;

import android.content.Context;

import org.json.JSONObject;

public final class AccountStore {
    public static String getUserList(Context context) { throw new UnsupportedOperationException("TODO"); }
    public static boolean isLocalPassid(Context context, String passid) { throw new UnsupportedOperationException("TODO"); }
    public static JSONObject getUser(Context context, String username) { throw new UnsupportedOperationException("TODO"); }
    public static JSONObject getLastUser(Context context) { throw new UnsupportedOperationException("TODO"); }
    public static JSONObject getLastManualUser(Context context) { throw new UnsupportedOperationException("TODO"); }
    public static void setLastUser(Context context, String username) { throw new UnsupportedOperationException("TODO"); }
    public static void saveUser(Context context, String username, String passid, String logintype, int simId, String msisdn, String email) { throw new UnsupportedOperationException("TODO"); }
    public static void removeUser(Context context, String passid) { throw new UnsupportedOperationException("TODO"); }
    public static long getSqn(Context context, String username) { throw new UnsupportedOperationException("TODO"); }
    public static void saveSqn(Context context, String username, long sqn) { throw new UnsupportedOperationException("TODO"); }
    public static long getKsUpdateTime(Context context, String keyId) { throw new UnsupportedOperationException("TODO"); }
    public static String getUserKeyId(Context context, String username) { throw new UnsupportedOperationException("TODO"); }
    public static boolean isManualLoginType(String loginType) { throw new UnsupportedOperationException("TODO"); }
    public static String getBtid(Context context, String username, String keyId) { throw new UnsupportedOperationException("TODO"); }
    public static void removeKey(Context context, String keyId) { throw new UnsupportedOperationException("TODO"); }
    public static void saveKs(Context context, String username, String passid, String btid, long sqn) { throw new UnsupportedOperationException("TODO"); }
    public static void saveAccountInfo(Context context, String passid, String msisdn, String email) { throw new UnsupportedOperationException("TODO"); }
    public static void clearCache(Context context) { throw new UnsupportedOperationException("TODO"); }
    public static String getLoginChannel(Context context) { throw new UnsupportedOperationException("TODO"); }
    public static void resetLoginChannel() { throw new UnsupportedOperationException("TODO"); }
    public static void finishRequest(Context context) { throw new UnsupportedOperationException("TODO"); }
}
