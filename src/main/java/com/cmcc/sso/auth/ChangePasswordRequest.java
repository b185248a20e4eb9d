/*
 * Sends a CP request to the user-management URL under the UserManage header, carrying the msisdn
 * and the old and new passwords, both encrypted when the object is built. The reply is handled as
 * a plain result code, and verifyKs always returns false because this request issues no key.
 */
package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.config.ServerConfig;
import com.cmcc.sso.util.CryptoHelper;

import java.util.Map;

public final class ChangePasswordRequest extends AuthRequest {
    private String msisdn;
    private String oldPasswordEnc;
    private String newPasswordEnc;

    public ChangePasswordRequest(Context context, String msisdn, String oldPasswd, String newPasswd, String appId) {
        super(context, "CP", ServerConfig.getUserManageUrl(context), "UserManage", appId);
        this.msisdn = msisdn;
        // Encrypted once here, so a retry from handleResultCode resends the same ciphertexts.
        this.oldPasswordEnc = CryptoHelper.getInstance(this.context).encrypt(oldPasswd);
        this.newPasswordEnc = CryptoHelper.getInstance(this.context).encrypt(newPasswd);
    }

    @Override
    protected final void buildParams() {
        this.mParams.put("msisdn", this.msisdn);
        this.mParams.put("encoldpasswd", this.oldPasswordEnc);
        this.mParams.put("encpasswd", this.newPasswordEnc);
    }

    @Override
    protected final void handleResponse(Map result) {
        handleResultMap(result);
    }

    @Override
    protected final boolean verifyKs(String uname, String nonce, long lifetime, String btid, long sqn, String authHeader, String mac) {
        return false;
    }
}
