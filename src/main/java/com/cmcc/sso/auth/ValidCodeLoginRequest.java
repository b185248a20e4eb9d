package com.cmcc.sso.auth;

import android.content.Context;

/**
 * sets a new password of an existing account (RP), as AccountPasswordRequest does for a new one
 */
public final class ValidCodeLoginRequest extends AccountPasswordRequest {
    public ValidCodeLoginRequest(Context context, String msisdn, String password, String smsCode, String randomCode, String appId) {
        super(context, "RP", msisdn, password, smsCode, randomCode, appId);
    }
}
