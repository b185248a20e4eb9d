/*
 * Asks the server, with a GC UserManage request, to send an SMS code to msisdn; busitype is sent
 * as msgtype, and the reply goes to handleResultMap.
 */
package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.config.ServerConfig;

import java.util.Map;

public final class GetValidCodeRequest extends AuthRequest {
    private String msisdn;
    private String busitype;

    public GetValidCodeRequest(Context context, String msisdn, String busitype, String appId) {
        super(context, "GC", ServerConfig.getUserManageUrl(context), "UserManage", appId);
        this.msisdn = msisdn;
        this.busitype = busitype;
    }

    @Override
    protected final void buildParams() {
        this.mParams.put("msisdn", this.msisdn);
        this.mParams.put("msgtype", this.busitype);
    }

    @Override
    protected final void handleResponse(Map result) {
        handleResultMap(result);
    }

    /**
     * Returns false for any input, as no key comes out of this request.
     */
    @Override
    protected final boolean verifyKs(String uname, String nonce, long lifetime, String btid, long sqn, String authHeader, String mac) {
        return false;
    }
}
