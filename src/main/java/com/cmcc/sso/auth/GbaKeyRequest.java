/*
 * Asks the server for a key with a GBA request on the default auth URL. It sends the NAF id, the
 * given B-TID, and the encrypted client nonce and Ksnaf. The reply goes through handleKsResponse,
 * and verifyKs hands the server nonce together with this instance's cnonce to KeyHandlerNative.
 * Because the key is stored without username, it is saved as a key-type entry.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.text.TextUtils;

import com.cmcc.proxy.GbaUtils;
import com.cmcc.sso.util.CryptoHelper;
import com.cmcc.sso.util.Digest;
import com.cmcc.sso.util.SsoLogger;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Map;

public final class GbaKeyRequest extends AuthRequest {
    private String btid = null;
    private String cnonce = null;
    private String isSipApp = null;
    private String ksnaf = null;

    public GbaKeyRequest(Context context, String btid, String ksnaf, String appId, String isSipApp) {
        super(context, "GBA", appId);
        this.btid = btid;
        this.ksnaf = ksnaf;
        this.isSipApp = isSipApp;
        // The same cnonce is sent encrypted in buildParams and used again in verifyKs, so it must
        // not change between sending and verification.
        this.cnonce = Digest.hash(randomSeed());
    }

    private static String randomSeed() {
        byte[] seed = new byte[32];
        new SecureRandom().nextBytes(seed);
        return new BigInteger(1, seed).toString(16);
    }

    @Override
    protected final void buildParams() {
        this.mParams.put("NAF_id", GbaUtils.getNafKey());
        // This B-TID comes from the caller; execute may also add a btid entry read from
        // AccountStore.
        this.mParams.put("B-TID", this.btid);
        this.mParams.put("enccnonce", CryptoHelper.getInstance(this.context).encrypt(this.cnonce));
        this.mParams.put("encKsnaf", CryptoHelper.getInstance(this.context).encrypt(this.ksnaf));
        this.mParams.put("isSipApp", this.isSipApp);
    }

    @Override
    protected final void handleResponse(Map result) {
        handleKsResponse(result);
    }

    @Override
    protected final boolean verifyKs(String uname, String nonce, long lifetime, String btid, long sqn, String authHeader, String mac) {
        // A reply without a Nonce pair fails verification, so handleKsResponse reports 103117.
        if (!TextUtils.isEmpty(nonce)) {
            return KeyHandlerNative.verifyKs(this.context, uname, nonce, this.cnonce, lifetime, btid, sqn, authHeader, mac);
        }
        SsoLogger.logWarnWithTag("GBAHttp", "nonce is null");
        return false;
    }
}
