package com.cmcc.sso.auth;

import com.cmcc.sso.util.ResponseCallback;

import java.util.Map;

final class AuthResponseListener implements ResponseCallback {
    AuthResponseListener(AuthRequest request) { throw new UnsupportedOperationException("TODO"); }
    @Override
    public void onResponse(Map map) { throw new UnsupportedOperationException("TODO"); }
}
