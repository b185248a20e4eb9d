/*
 * Starts a WP login through the three-argument AuthRequest constructor, sending only an encrypted
 * client nonce and isSipApp. The reply goes to handleKsResponse, and key checks verify against
 * that same nonce.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.text.TextUtils;

import com.cmcc.sso.util.CryptoHelper;
import com.cmcc.sso.util.Digest;
import com.cmcc.sso.util.SsoLogger;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Map;

/**
 * WAP login: the operator network tells the server the phone's number (sent over HTTPS by AuthRequest)
 */
public final class WapLoginRequest extends AuthRequest {
    private String cnonce;
    private String isSipApp;

    public WapLoginRequest(Context context, String isSipApp, String appId) {
        super(context, "WP", appId);
        this.isSipApp = isSipApp;
        this.cnonce = Digest.hash(randomSeed());
    }

    private static String randomSeed() {
        byte[] seed = new byte[32];
        new SecureRandom().nextBytes(seed);
        // Unsigned hex of 32 random bytes, up to 64 digits, which the constructor then hashes.
        return new BigInteger(1, seed).toString(16);
    }

    @Override
    protected final void buildParams() {
        // Only the encrypted form is sent, while verifyKs uses the plain value kept in cnonce.
        this.mParams.put("enccnonce", CryptoHelper.getInstance(this.context).encrypt(this.cnonce));
        this.mParams.put("isSipApp", this.isSipApp);
    }

    @Override
    protected final void handleResponse(Map result) {
        handleKsResponse(result);
    }

    @Override
    protected final boolean verifyKs(String uname, String nonce, long lifetime, String btid, long sqn, String authHeader, String mac) {
        // An empty nonce in the reply fails without calling native code.
        if (TextUtils.isEmpty(nonce)) {
            SsoLogger.logInfo("nonce is null");
            return false;
        }
        return KeyHandlerNative.verifyKs(this.context, uname, nonce, this.cnonce, lifetime, btid, sqn, authHeader, mac);
    }
}
