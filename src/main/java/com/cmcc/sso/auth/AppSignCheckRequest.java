/*
 * Runs the CK request against the check URL and turns the reply headers into a Bundle for the
 * callback, passing every failure on through handleResultCode.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.os.Bundle;

import com.cmcc.sso.config.ServerConfig;
import com.cmcc.sso.util.SsoLogger;

import java.util.Map;

/**
 * The app check (CK): the server answers the app's sourceid and apptype, with its package name and
 * certificate digest encrypted under the app key (excode, sign) for later local checks.
 */
public final class AppSignCheckRequest extends AuthRequest {
    private String signature;

    public AppSignCheckRequest(Context context, String appId, String signature) {
        super(context, "CK", ServerConfig.getCkRequestUrl(context), "Authorization", appId);
        this.signature = signature;
    }

    @Override
    protected final void buildParams() {
        // The signature is optional; the package name is always taken from the context, not from
        // the caller.
        if (this.signature != null) {
            this.mParams.put("signature", this.signature);
        }
        this.mParams.put("packagename", this.context.getPackageName());
    }

    @Override
    protected final void handleResponse(Map result) {
        // A reply without resultCode counts as 102222; any code other than 103000 goes to
        // handleResultCode, and only 103000 fills the bundle, with resultCode read as decimal
        // text.
        if (!result.containsKey("resultCode")) {
            handleResultCode(102222);
            return;
        }
        int resultCode = Integer.parseInt((String) result.get("resultCode"));
        SsoLogger.logInfo("AppSignCheck, resultCode=" + resultCode);
        if (103000 != resultCode) {
            handleResultCode(resultCode);
            return;
        }
        Bundle data = new Bundle();
        data.putInt("resultCode", resultCode);
        data.putString("sourceid", (String) result.get("sourceid"));
        data.putString("apptype", (String) result.get("apptype"));
        data.putString("excode", (String) result.get("excode"));
        data.putString("sign", (String) result.get("sign"));
        notifyCallback(data);
    }

    /**
     * Returns false for any input: no key is derived from this reply.
     */
    @Override
    protected final boolean verifyKs(String uname, String nonce, long lifetime, String btid, long sqn, String authHeader, String mac) {
        return false;
    }
}
