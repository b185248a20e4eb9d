package com.cmcc.sso.auth;

import android.content.Context;

/**
 * login with an SMS code sent to the account's number (DUP), as PasswordLoginRequest does with a password
 */
public final class SmsCodeLoginRequest extends PasswordLoginRequest {
    public SmsCodeLoginRequest(Context context, String username, String smsCode, String isSipApp, String appId) {
        super(context, "DUP", username, "validcode", smsCode, isSipApp, appId);
    }
}
