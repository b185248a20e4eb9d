/*
 * Logs in with a username and a credential and derives the session key: a fresh cnonce is kept
 * locally, sent encrypted as enccnonce, and later serves as the HMAC secret in verifyKs.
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
 * login with the account's password (UP), or with another credential under its own type
 */
public class PasswordLoginRequest extends AuthRequest {
    private String cnonce;
    private String credentialName;
    private String credential;
    private String isSipApp;

    public PasswordLoginRequest(Context context, String username, String password, String isSipApp, String appId) {
        this(context, "UP", username, "encpasswd", CryptoHelper.getInstance(context).encrypt(password), isSipApp, appId);
    }

    PasswordLoginRequest(Context context, String type, String username, String credentialName, String credential, String isSipApp, String appId) {
        super(context, type, appId);
        // username is inherited from AuthRequest; it is set here because the super constructor
        // used takes no username.
        this.username = username;
        this.credentialName = credentialName;
        this.credential = credential;
        this.isSipApp = isSipApp;
        // The cnonce is the digest of 32 random bytes written in hex; BigInteger drops leading
        // zeros, so that hex may run shorter than 64 characters before hashing.
        this.cnonce = Digest.hash(randomSeed());
    }

    private static String randomSeed() {
        byte[] seed = new byte[32];
        new SecureRandom().nextBytes(seed);
        return new BigInteger(1, seed).toString(16);
    }

    @Override
    protected final void buildParams() {
        this.mParams.put("username", this.username);
        this.mParams.put(this.credentialName, this.credential);
        this.mParams.put("enccnonce", CryptoHelper.getInstance(this.context).encrypt(this.cnonce));
        this.mParams.put("isSipApp", this.isSipApp);
    }

    @Override
    protected final void handleResponse(Map result) {
        handleKsResponse(result);
    }

    @Override
    protected final boolean verifyKs(String uname, String nonce, long lifetime, String btid, long sqn, String authHeader, String mac) {
        // An empty nonce is rejected before any HMAC; otherwise KeyHandlerNative checks the mac
        // with this request's cnonce and, when it matches, keeps the key under uname.
        if (TextUtils.isEmpty(nonce)) {
            SsoLogger.logInfo("nonce is null");
            return false;
        }
        return KeyHandlerNative.verifyKs(this.context, uname, nonce, this.cnonce, lifetime, btid, sqn, authHeader, mac);
    }
}
