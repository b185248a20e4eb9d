package com.cmcc.sso.auth;

import android.content.Context;

import java.util.Map;

public final class PasswordLoginRequest extends AuthRequest {
    public PasswordLoginRequest(Context context, String username, String password, String isSipApp, String appId) {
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
