/*
 * Stores the four app-check values per app as one JSON text under APP_INFO_ plus the app id, and
 * reads them back as an array in the order sourceId, apptype, excode, sign.
 */
package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.util.PrefsStore;

import org.json.JSONObject;

/**
 * what the app check answered for each app, kept in PrefsStore
 */
public final class AppInfoStore {
    /**
     * {sourceId, apptype, excode, sign}, null before the app check stored them
     */
    public static String[] getAppInfo(Context context, String appId) {
        try {
            String text = PrefsStore.getString(context, "APP_INFO_" + appId, null);
            if (text == null) {
                return null;
            }
            JSONObject info = new JSONObject(text);
            // getString throws when a field is absent, so a record missing any of the four, or
            // text that fails to parse, reads as null.
            return new String[] {info.getString("sourceId"), info.getString("apptype"),
                    info.getString("excode"), info.getString("sign")};
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveAppInfo(Context context, String appId, String sourceId, String apptype, String excode, String sign) {
        try {
            JSONObject info = new JSONObject();
            // put with a null value removes the field, so any null argument leaves a record that
            // getAppInfo reads as null.
            info.put("sourceId", sourceId);
            info.put("apptype", apptype);
            info.put("excode", excode);
            info.put("sign", sign);
            PrefsStore.putString(context, "APP_INFO_" + appId, info.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
