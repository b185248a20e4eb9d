/*
 * Renews a stored key named by btid. The constructor makes a fresh client nonce, buildParams sends
 * it encrypted with btid, isSipApp and any username, and the reply goes through handleKsResponse.
 * Key checks pass the same cnonce to KeyHandlerNative.verifyKs, which ties the answer to this
 * request's nonce.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.text.TextUtils;

import com.cmcc.sso.config.ServerConfig;
import com.cmcc.sso.util.CryptoHelper;
import com.cmcc.sso.util.Digest;
import com.cmcc.sso.util.SsoLogger;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Map;

/**
 * renews a kept key (by its btid) when it was last updated on an earlier day
 */
public final class UpdateKsRequest extends AuthRequest {
    private String btid;
    private String cnonce;
    private String isSipApp;

    public UpdateKsRequest(Context context, String isSipApp, String appId, String btid, String username) {
        super(context, "UPD_KS", ServerConfig.getUpdateKsUrl(context), "Authorization", appId);
        this.btid = btid;
        this.isSipApp = isSipApp;
        this.username = username;
        // The nonce is fixed for the life of the instance, so each renewal needs a new request
        // object.
        this.cnonce = Digest.hash(randomSeed());
    }

    private static String randomSeed() {
        byte[] seed = new byte[32];
        new SecureRandom().nextBytes(seed);
        // Signum 1 reads the 32 bytes as unsigned, so the hex string has at most 64 digits. It is
        // shorter when leading bytes are zero; a first byte of 0x00 drops two digits.
        return new BigInteger(1, seed).toString(16);
    }

    @Override
    protected final void buildParams() {
        this.mParams.put("btid", this.btid);
        this.mParams.put("enccnonce", CryptoHelper.getInstance(this.context).encrypt(this.cnonce));
        this.mParams.put("isSipApp", this.isSipApp);
        // A null or empty username is left out of the request entirely.
        if (!TextUtils.isEmpty(this.username)) {
            this.mParams.put("username", this.username);
        }
    }

    @Override
    protected final void handleResponse(Map result) {
        handleKsResponse(result);
    }

    @Override
    protected final boolean verifyKsExt(String passid, String nonce, long lifetime, String btid, long sqn, String auth, String mac, String authType) {
        // If the check under passid fails, the method returns false at once.
        if (!verifyKs(passid, nonce, lifetime, btid, sqn, auth, mac)) {
            return false;
        }
        verifyKs(this.username, nonce, lifetime, btid, sqn, auth, mac);
        return true;
    }

    @Override
    protected final boolean verifyKs(String uname, String nonce, long lifetime, String btid, long sqn, String authHeader, String mac) {
        // An empty nonce in the reply fails before the native check is reached.
        if (TextUtils.isEmpty(nonce)) {
            SsoLogger.logInfo("nonce is null");
            return false;
        }
        return KeyHandlerNative.verifyKs(this.context, uname, nonce, this.cnonce, lifetime, btid, sqn, authHeader, mac);
    }
}
