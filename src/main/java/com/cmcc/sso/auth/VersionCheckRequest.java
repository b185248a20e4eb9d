package com.cmcc.sso.auth;

import android.content.Context;

import java.util.Map;

public final class VersionCheckRequest extends AuthRequest {
    public VersionCheckRequest(Context context, String appId) {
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
