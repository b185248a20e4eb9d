/*
 * Builds a QAP request to the app-password URL that carries only the username. On a 103000 reply
 * it decrypts spassword with CryptoHelper and reports it in a Bundle under password, with
 * resultCode 103000. Any other code goes to handleResultMap.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.sso.config.ServerConfig;
import com.cmcc.sso.util.CryptoHelper;
import com.cmcc.sso.util.SsoLogger;

import java.util.Map;

/**
 * asks the server for a SIP app's password of a user signed in on this phone
 */
public final class SelfTerminalLoginReq extends AuthRequest {

    public SelfTerminalLoginReq(Context context, String username, String appId) {
        super(context, "QAP", ServerConfig.getQueryAppPsdUrl(context), "Authorization", appId);
        // username is a field inherited from AuthRequest, and buildParams reads it from there.
        this.username = username;
    }

    @Override
    protected final void buildParams() {
        this.mParams.put("username", this.username);
    }

    @Override
    protected final void handleResponse(Map result) {
        if (!"103000".equals(result.get("resultCode"))) {
            handleResultMap(result);
            return;
        }
        String password = (String) result.get("spassword");
        // An empty or missing spassword skips decryption and is reported as received.
        if (!TextUtils.isEmpty(password)) {
            String plain = CryptoHelper.getInstance(this.context).decrypt(password);
            if (TextUtils.isEmpty(plain)) {
                SsoLogger.logErrorMessage("decrypt sip password failed");
            } else {
                password = plain;
            }
        }
        Bundle data = new Bundle();
        data.putInt("resultCode", 103000);
        data.putString("password", password);
        notifyCallback(data);
    }

    @Override
    protected final boolean verifyKs(String uname, String nonce, long lifetime, String btid, long sqn, String authHeader, String mac) {
        // Returns false for every input, since this request makes no client nonce of its own.
        return false;
    }
}
