/*
 * Builds the UserManage request that sets a password: the password is encrypted once in the
 * constructor, and buildParams sends it with the number and one code.
 */
package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.config.ServerConfig;
import com.cmcc.sso.util.CryptoHelper;

import java.util.Map;

/**
 * sets an account's password (RG: registers the account) with an SMS code, or with the code that
 * checkSmsCode answered (randomCode)
 */
public class AccountPasswordRequest extends AuthRequest {
    private String msisdn;
    private String passwordEnc;
    private String smsCode;
    private String randomCode;

    public AccountPasswordRequest(Context context, String msisdn, String password, String smsCode, String randomCode, String appId) {
        this(context, "RG", msisdn, password, smsCode, randomCode, appId);
    }

    /**
     * Lets a request of this package reuse the same parameters under another type; the public
     * constructor fixes the type to RG.
     */
    AccountPasswordRequest(Context context, String type, String msisdn, String password, String smsCode, String randomCode, String appId) {
        super(context, type, ServerConfig.getUserManageUrl(context), "UserManage", appId);
        this.msisdn = msisdn;
        this.passwordEnc = CryptoHelper.getInstance(this.context).encrypt(password);
        this.smsCode = smsCode;
        this.randomCode = randomCode;
    }

    @Override
    protected final void buildParams() {
        this.mParams.put("msisdn", this.msisdn);
        this.mParams.put("encpasswd", this.passwordEnc);
        // An SMS code wins: randomcode is sent only when smsCode is null, so a caller with both
        // sends validcode alone.
        if (this.smsCode != null) {
            this.mParams.put("validcode", this.smsCode);
        } else {
            this.mParams.put("randomcode", this.randomCode);
        }
    }

    @Override
    protected final void handleResponse(Map result) {
        handleResultMap(result);
    }

    /**
     * Returns false for any input; unlike PasswordLoginRequest this request holds no cnonce to
     * derive a key from.
     */
    @Override
    protected final boolean verifyKs(String uname, String nonce, long lifetime, String btid, long sqn, String authHeader, String mac) {
        return false;
    }
}
