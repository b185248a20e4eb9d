package com.cmcc.sso.auth;

import android.os.Bundle;

/**
 * receives the result of an AuthRequest: resultCode and what the request read from the reply
 */
public interface AuthCallback {
    void onResult(Bundle data);
}
