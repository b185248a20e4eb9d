package com.cmcc.sso.auth;

import android.content.Context;
import android.text.TextUtils;

import com.cmcc.sso.config.SsoEnvironment;
import com.cmcc.sso.util.Digest;
import com.cmcc.sso.util.SsoLogger;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * The key handler: checks a key reply's mac and keeps its KS with btid, sqn and lifetime, one file
 * a name in the key folder; KS = HMAC(secret, Nonce), mac = HMAC(KS, WWW-Authenticate value),
 * token = HMAC(KS, sourceId + sqn), all hex HMAC-SHA256.
 */
public final class KeyHandlerNative {
    public static void init(Context context) {
        keyFolder(context);
    }

    /**
     * checks the mac made with the secret; on success keeps the key under uname (if not empty)
     */
    public static boolean verifyKs(Context context, String uname, String nonce, String secret, long lifetime, String btid, long sqn, String authHeader, String mac) {
        String ks = hmac(secret, nonce);
        if (ks == null || mac == null || !mac.equalsIgnoreCase(hmac(ks, authHeader))) {
            SsoLogger.logInfo("ks mac check failed");
            return false;
        }
        if (!TextUtils.isEmpty(uname)) {
            try {
                JSONObject key = new JSONObject();
                key.put("ks", ks);
                key.put("btid", btid);
                key.put("sqn", sqn);
                key.put("lifetime", lifetime);
                key.put("time", System.currentTimeMillis());
                Files.write(keyFile(context, uname).toPath(), key.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * the token of the key kept for username, null when none or its lifetime has run out
     */
    public static String getToken(Context context, String username, String sourceId, long sqn) {
        JSONObject key = readKey(context, username);
        if (key == null || System.currentTimeMillis() - key.optLong("time") > key.optLong("lifetime") * 1000) {
            return null;
        }
        return hmac(key.optString("ks"), sourceId + sqn);
    }

    public static String getBtid(Context context, String username) {
        JSONObject key = readKey(context, username);
        return key == null ? null : key.optString("btid", null);
    }

    private static JSONObject readKey(Context context, String username) {
        if (TextUtils.isEmpty(username)) {
            return null;
        }
        File file = keyFile(context, username);
        try {
            return file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static File keyFolder(Context context) {
        return new File(SsoEnvironment.getKsPath(SsoEnvironment.getKsRootPath(context.getFilesDir().getPath())));
    }

    private static File keyFile(Context context, String name) {
        return new File(keyFolder(context), Digest.hash(name));
    }

    private static String hmac(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return String.format("%064x", new BigInteger(1, mac.doFinal(data.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            return null;
        }
    }
}
