/*
 * Keeps accounts and key records as two JSON texts in PrefsStore; each method that changes a text
 * reads it whole, edits it and writes it back, and these methods are synchronized on the class so
 * two updates don't lose each other, while readers are not. Users are matched by username or
 * passid, and each user maps to a key id through getUserKeyId. getLoginChannel picks the channel
 * from the device state and the gbaRuledOut flag that resetLoginChannel and finishRequest switch.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.text.TextUtils;

import com.cmcc.proxy.GbaServiceManager;
import com.cmcc.sso.util.DeviceInfo;
import com.cmcc.sso.util.PrefsStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone's accounts and key records, kept as JSON in PrefsStore. Users: {username, passid,
 * logintype, simId, msisdn, email}; key records by key id: {btid, sqn, time}. Implicit logins
 * (gba, wap, datasms) share the device key; a manual user's key id is the username.
 */
public final class AccountStore {
    private static final String USERS = "ACCOUNT_USERS";
    private static final String KEYS = "ACCOUNT_KEYS";
    private static final String LAST_USER = "LAST_USER";
    private static final String LAST_MANUAL_USER = "LAST_MANUAL_USER";
    private static final String DEVICE_KEY_ID = "__device_ks__";

    /**
     * Volatile so a value set on one thread is seen by getLoginChannel on another; while true, GBA
     * is skipped even if it could bind.
     */
    private static volatile boolean gbaRuledOut = false;

    /**
     * the users as JSON array text, "[]" when none
     */
    public static String getUserList(Context context) {
        return users(context).toString();
    }

    public static boolean isLocalPassid(Context context, String passid) {
        // An empty or null passid is never local.
        return !TextUtils.isEmpty(passid) && findBy(users(context), "passid", passid) >= 0;
    }

    public static JSONObject getUser(Context context, String username) {
        JSONArray users = users(context);
        int i = findBy(users, "username", username);
        return i < 0 ? null : users.optJSONObject(i);
    }

    public static JSONObject getLastUser(Context context) {
        return getUser(context, PrefsStore.getString(context, LAST_USER, null));
    }

    /**
     * the most recent user set as last whose logintype is mannal
     */
    public static JSONObject getLastManualUser(Context context) {
        // LAST_MANUAL_USER can name a user whose type has since been replaced by saveUser, so the
        // type is checked again on read.
        JSONObject user = getUser(context, PrefsStore.getString(context, LAST_MANUAL_USER, null));
        return user != null && isManualLoginType(user.optString("logintype")) ? user : null;
    }

    public static synchronized void setLastUser(Context context, String username) {
        // LAST_USER is always updated, while LAST_MANUAL_USER moves only when the named user is
        // stored as mannal; a username not stored yet sets only LAST_USER.
        PrefsStore.putString(context, LAST_USER, username);
        JSONObject user = getUser(context, username);
        if (user != null && isManualLoginType(user.optString("logintype"))) {
            PrefsStore.putString(context, LAST_MANUAL_USER, username);
        }
    }

    /**
     * adds the user, or replaces the stored one of that username
     */
    public static synchronized void saveUser(Context context, String username, String passid, String logintype, int simId, String msisdn, String email) {
        try {
            JSONObject user = new JSONObject();
            user.put("username", username);
            user.put("passid", passid);
            user.put("logintype", logintype);
            user.put("simId", simId);
            user.put("msisdn", msisdn);
            user.put("email", email);
            JSONArray users = users(context);
            int i = findBy(users, "username", username);
            // Replaces in place at the found index or appends at the end: with two users stored
            // and a new username, i is -1 and the user goes to index 2.
            users.put(i < 0 ? users.length() : i, user);
            PrefsStore.putString(context, USERS, users.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * drops the user(s) with that passid, and the last-user marks that pointed there
     */
    public static synchronized void removeUser(Context context, String passid) {
        JSONArray users = users(context);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            // Every user with that passid goes, not just the first, and a null passid removes
            // none; the marks are dropped so no last-user mark names a removed user.
            if (user != null && passid != null && passid.equals(user.optString("passid"))) {
                dropMarks(context, user.optString("username"));
            } else {
                kept.put(user);
            }
        }
        PrefsStore.putString(context, USERS, kept.toString());
    }

    public static long getSqn(Context context, String username) {
        // A null username maps to the empty key id; a missing record or field reads as sqn 0.
        JSONObject key = keys(context).optJSONObject(keyId(getUserKeyId(context, username)));
        return key == null ? 0 : key.optLong("sqn");
    }

    public static synchronized void saveSqn(Context context, String username, long sqn) {
        try {
            JSONObject keys = keys(context);
            String keyId = keyId(getUserKeyId(context, username));
            JSONObject key = keys.optJSONObject(keyId);
            // Only sqn changes: an existing record keeps its btid and time, and a missing one is
            // created holding sqn alone.
            keys.put(keyId, (key == null ? new JSONObject() : key).put("sqn", sqn));
            PrefsStore.putString(context, KEYS, keys.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a key id, not a username as getSqn does; 0 when no record or time is stored.
     */
    public static long getKsUpdateTime(Context context, String keyId) {
        JSONObject key = keys(context).optJSONObject(keyId(keyId));
        return key == null ? 0 : key.optLong("time");
    }

    /**
     * the device key id for a stored implicit user, else the username
     */
    public static String getUserKeyId(Context context, String username) {
        JSONObject user = getUser(context, username);
        // A user not stored, or stored as mannal, uses its own username as key id.
        if (user != null && !isManualLoginType(user.optString("logintype"))) {
            return DEVICE_KEY_ID;
        }
        return username;
    }

    public static boolean isManualLoginType(String loginType) {
        return "mannal".equals(loginType);
    }

    /**
     * the btid of the key keyId if given, else of username's key if given, else of the device key
     */
    public static String getBtid(Context context, String username, String keyId) {
        if (TextUtils.isEmpty(keyId)) {
            keyId = TextUtils.isEmpty(username) ? DEVICE_KEY_ID : getUserKeyId(context, username);
        }
        JSONObject key = keys(context).optJSONObject(keyId);
        // isNull also holds for an absent field, so a record saved with a null btid answers null
        // rather than an empty string.
        return key == null || key.isNull("btid") ? null : key.optString("btid");
    }

    public static synchronized void removeKey(Context context, String keyId) {
        // An empty or null key id changes nothing.
        if (!TextUtils.isEmpty(keyId)) {
            JSONObject keys = keys(context);
            keys.remove(keyId);
            PrefsStore.putString(context, KEYS, keys.toString());
        }
    }

    /**
     * keeps a key record: the device key when username is empty, else the user's
     */
    public static synchronized void saveKs(Context context, String username, String passid, String btid, long sqn) {
        try {
            JSONObject key = new JSONObject();
            key.put("btid", btid);
            key.put("sqn", sqn);
            key.put("time", System.currentTimeMillis());
            JSONObject keys = keys(context);
            // Unlike saveSqn, the key id is not looked up through getUserKeyId: the device key is
            // chosen only by an empty username, and the record is replaced whole and stamped with
            // the current time.
            keys.put(TextUtils.isEmpty(username) ? DEVICE_KEY_ID : username, key);
            PrefsStore.putString(context, KEYS, keys.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * fills msisdn and email of the stored user with that passid, if any
     */
    public static synchronized void saveAccountInfo(Context context, String passid, String msisdn, String email) {
        if (TextUtils.isEmpty(passid)) {
            return;
        }
        try {
            JSONArray users = users(context);
            int i = findBy(users, "passid", passid);
            if (i >= 0) {
                // putOpt skips null values, so passing null for msisdn or email keeps the stored
                // one; only the first user with that passid is updated.
                users.getJSONObject(i).putOpt("msisdn", msisdn).putOpt("email", email);
                PrefsStore.putString(context, USERS, users.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * the SIM changed: the device key and the users of implicit logins go
     */
    public static synchronized void clearCache(Context context) {
        removeKey(context, DEVICE_KEY_ID);
        JSONArray users = users(context);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            // Only users stored as mannal survive; every other user, including one with no
            // logintype, is dropped with its marks.
            if (user != null && isManualLoginType(user.optString("logintype"))) {
                kept.put(user);
            } else if (user != null) {
                dropMarks(context, user.optString("username"));
            }
        }
        PrefsStore.putString(context, USERS, kept.toString());
    }

    /**
     * disabled (no network), gba, wap (mobile data), datasms (a SIM) or mannal
     */
    public static String getLoginChannel(Context context) {
        // Checks run in this order and the first that holds wins: no network, then GBA unless
        // ruled out, then network type 3, then a readable IMSI, else mannal.
        if (!DeviceInfo.isNetworkAvailable(context)) {
            return "disabled";
        }
        if (!gbaRuledOut && GbaServiceManager.bindGba(context)) {
            return "gba";
        }
        if (DeviceInfo.getNetworkType(context) == 3) {
            return "wap";
        }
        try {
            if (!TextUtils.isEmpty(DeviceInfo.getImsi(context))) {
                return "datasms";
            }
        } catch (SecurityException e) {
            // no phone-state permission: no SIM to use
        }
        return "mannal";
    }

    /**
     * rules GBA out until finishRequest
     */
    public static void resetLoginChannel() {
        gbaRuledOut = true;
    }

    public static void finishRequest(Context context) {
        gbaRuledOut = false;
    }

    private static String keyId(String keyId) {
        return keyId == null ? "" : keyId;
    }

    private static void dropMarks(Context context, String username) {
        // username comes from optString, which gives an empty string rather than null, so the
        // equals calls never run on null.
        if (username.equals(PrefsStore.getString(context, LAST_USER, null))) {
            PrefsStore.putString(context, LAST_USER, null);
        }
        if (username.equals(PrefsStore.getString(context, LAST_MANUAL_USER, null))) {
            PrefsStore.putString(context, LAST_MANUAL_USER, null);
        }
    }

    private static int findBy(JSONArray users, String field, String value) {
        if (value != null) {
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.optJSONObject(i);
                // optString with a null fallback makes a missing field match nothing; the first
                // match wins, and a null value finds nothing.
                if (user != null && value.equals(user.optString(field, null))) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static JSONArray users(Context context) {
        try {
            // Text that fails to parse reads as an empty list, so the next save writes over it.
            return new JSONArray(PrefsStore.getString(context, USERS, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static JSONObject keys(Context context) {
        try {
            // Likewise, key text that fails to parse reads as no records.
            return new JSONObject(PrefsStore.getString(context, KEYS, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
