/*
 * Checks an SMS verification code with a CV request to the user-management URL under the
 * UserManage header. It sends the msisdn, code, message type and an encrypted client nonce. On
 * success it returns the server's cert value to the callback as validcode. verifyKs always returns
 * false because no key is issued.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.os.Bundle;

import com.cmcc.sso.config.ServerConfig;
import com.cmcc.sso.util.CryptoHelper;
import com.cmcc.sso.util.Digest;
import com.cmcc.sso.util.SsoLogger;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Map;

public final class CheckSmsRequest extends AuthRequest {
    private String cnonce;
    private String msgType;
    private String msisdn;
    private String validCode;

    public CheckSmsRequest(Context context, String msisdn, String validCode, String msgType, String appId) {
        super(context, "CV", ServerConfig.getUserManageUrl(context), "UserManage", appId);
        this.msisdn = msisdn;
        this.validCode = validCode;
        this.msgType = msgType;
        // The nonce is made once per instance, so retries send the same value.
        this.cnonce = Digest.hash(randomSeed());
    }

    /**
     * Hex text of 32 random bytes read as a positive number; leading zero digits are dropped, so
     * the result has at most 64 characters.
     */
    private static String randomSeed() {
        byte[] seed = new byte[32];
        new SecureRandom().nextBytes(seed);
        return new BigInteger(1, seed).toString(16);
    }

    @Override
    protected final void buildParams() {
        this.mParams.put("msisdn", this.msisdn);
        this.mParams.put("validcode", this.validCode);
        this.mParams.put("msgtype", this.msgType);
        this.mParams.put("enccnonce", CryptoHelper.getInstance(this.context).encrypt(this.cnonce));
    }

    @Override
    protected final void handleResponse(Map result) {
        if (!result.containsKey("resultCode")) {
            handleResultCode(102222);
            return;
        }
        int resultCode = Integer.parseInt((String) result.get("resultCode"));
        SsoLogger.logInfo("CheckSmsHttp, resultCode=" + resultCode);
        // Failure codes go through handleResultCode, so network failure codes can still start a
        // retry.
        if (103000 != resultCode) {
            handleResultCode(resultCode);
        } else if (result.containsKey("cert")) {
            String validCode = (String) result.get("cert");
            SsoLogger.logInfo("CheckSmsHttp, validCode received");
            if (this.callback != null) {
                Bundle data = new Bundle();
                data.putInt("resultCode", resultCode);
                data.putString("validcode", validCode);
                this.callback.onResult(data);
            }
        } else {
            handleResultCode(102211);
        }
    }

    @Override
    protected final boolean verifyKs(String uname, String nonce, long lifetime, String btid, long sqn, String authHeader, String mac) {
        return false;
    }
}
