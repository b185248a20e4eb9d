package com.cmcc.sso.auth;

import com.cmcc.sso.util.ResponseCallback;

import java.util.Map;

/**
 * Hands the reply's headers to its request; a failed request (null) goes through the request's
 * network-error retries as 102102.
 */
final class AuthResponseListener implements ResponseCallback {
    private final AuthRequest request;

    AuthResponseListener(AuthRequest request) {
        this.request = request;
    }

    @Override
    public void onResponse(Map map) {
        if (map == null) {
            this.request.handleResultCode(102102);
        } else {
            this.request.handleResponse(map);
        }
    }
}
