package com.cmcc.sso.auth;

import android.content.Context;

import java.util.Map;

public final class AppSignCheckRequest extends AuthRequest {
    public AppSignCheckRequest(Context context, String appId, String signature) {
        super(context, "TODO", appId);
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    protected final void buildParams() { throw new UnsupportedOperationException("TODO"); }

    @Override
    protected final void handleResponse(Map result) { throw new UnsupportedOperationException("TODO"); }

    @Override
    protected final boolean verifyKs(String uname, String nonce, long lifetime, String btid, long sqn, String authHeader, String mac) { throw new UnsupportedOperationException("TODO"); }
}
