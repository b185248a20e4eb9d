/*
 * Sends an NV request to the upgrade-query URL carrying the appid. Every reply, whatever its code,
 * goes to handleResultMap.
 */
package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.config.ServerConfig;

import java.util.Map;

public final class VersionCheckRequest extends AuthRequest {
    private String appId;

    public VersionCheckRequest(Context context, String appId) {
        super(context, "NV", ServerConfig.getQueryUpgradeUrl(context), "Authorization", appId);
        this.appId = appId;
    }

    @Override
    protected final void buildParams() {
        // only the common params; appid is put here as execute refuses an empty set
        this.mParams.put("appid", this.appId);
    }

    @Override
    protected final void handleResponse(Map result) {
        handleResultMap(result);
    }

    @Override
    protected final boolean verifyKs(String uname, String nonce, long lifetime, String btid, long sqn, String authHeader, String mac) {
        // Returns false for every input, since this request builds no client nonce.
        return false;
    }
}
