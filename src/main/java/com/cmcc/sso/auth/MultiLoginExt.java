package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.config.ServerConfig;

import java.util.Map;

import org.json.JSONObject;

/**
 * ends a sign-in at the server: of the passid, or (passid null) of the last user's key (an implicit user's
 * is the device key)
 */
public final class MultiLoginExt extends AuthRequest {
    private String passid;

    public MultiLoginExt(Context context, String passid, String appId) {
        super(context, "SLT", ServerConfig.getSynLifeTimeUrl(context), "Authorization", appId);
        this.passid = passid;
    }

    @Override
    protected final void buildParams() {
        if (this.passid != null) {
            this.mParams.put("passid", this.passid);
        } else {
            JSONObject last = AccountStore.getLastUser(this.context);
            this.mParams.put("btid", AccountStore.getBtid(this.context, last == null ? null : last.optString("username"), null));
        }
    }

    @Override
    protected final void handleResponse(Map result) {
        handleResultMap(result);
    }

    @Override
    protected final boolean verifyKs(String uname, String nonce, long lifetime, String btid, long sqn, String authHeader, String mac) {
        return false;
    }
}
