/*
 * Gets a key for an HS request by sending a random key twice: once as a data SMS from the chosen
 * SIM, and once encrypted in the HTTP request. startWithSim must be the entry point. It sends the
 * SMS first and calls execute only after that succeeds. Otherwise it reports 102208 straight to
 * the listener, with no retry. verifyKs uses the same random key as the client secret when
 * checking the reply.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.sso.sms.SimKeyProvider;
import com.cmcc.sso.sms.SmsSender;
import com.cmcc.sso.config.ServerConfig;
import com.cmcc.sso.util.CryptoHelper;
import com.cmcc.sso.util.Digest;
import com.cmcc.sso.util.DeviceInfo;
import com.cmcc.sso.util.SsoLogger;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Map;

public final class SmsKeyRequest extends AuthRequest {
    private String isSipApp;
    private String randomKey;
    private SmsSender smsSender = null;

    public SmsKeyRequest(Context context, String isSipApp, String appId) {
        super(context, "HS", appId);
        this.isSipApp = isSipApp;
        // Hash of random hex plus the phone id; it is fixed per instance and shared by the SMS,
        // the encckek parameter and verifyKs.
        this.randomKey = Digest.hash(randomSeed() + DeviceInfo.getPhoneId(context));
        this.smsSender = SimKeyProvider.getSmsSender(context);
    }

    private static String randomSeed() {
        byte[] seed = new byte[32];
        new SecureRandom().nextBytes(seed);
        return new BigInteger(1, seed).toString(16);
    }

    /**
     * Returns false when there is no sender or the send throws; the result is whatever
     * sendDataMessage returns.
     */
    private boolean sendKeyBySms(int simNo, SmsSender sender) {
        boolean result = false;
        if (sender != null) {
            byte[] temp = this.randomKey.getBytes();
            byte[] keyBytes = new byte[temp.length + 1];
            // The SMS payload is one fixed leading byte followed by the key's bytes, so it is one
            // byte longer than the key.
            keyBytes[0] = (byte) 48;
            System.arraycopy(temp, 0, keyBytes, 1, temp.length);
            try {
                String smsNumber = ServerConfig.getSmsNumber(this.context);
                short connectTimeout = ServerConfig.getConnectTimeout();
                // simNo 2 selects index 1, and any other value selects index 0.
                result = sender.sendDataMessage(smsNumber, null, connectTimeout, keyBytes, null, null, simNo == 2 ? 1 : 0);
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    @Override
    protected final void buildParams() {
        this.mParams.put("encckek", CryptoHelper.getInstance(this.context).encrypt(this.randomKey));
        this.mParams.put("isSipApp", this.isSipApp);
    }

    /**
     * Sends the SMS before execute so the key is on its way before the HTTP request arrives; the
     * 102208 path skips handleResultCode, so it never starts a network retry.
     */
    public final void startWithSim(AuthCallback listener, int simNo) {
        if (sendKeyBySms(simNo, this.smsSender)) {
            super.execute(listener);
        } else if (listener != null) {
            Bundle data = new Bundle();
            data.putInt("resultCode", 102208);
            listener.onResult(data);
        }
    }

    @Override
    protected final void handleResponse(Map result) {
        handleKsResponse(result);
    }

    @Override
    protected final boolean verifyKs(String uname, String nonce, long lifetime, String btid, long sqn, String authHeader, String mac) {
        if (TextUtils.isEmpty(nonce)) {
            SsoLogger.logInfo("nonce is null");
            return false;
        }
        // The client secret passed here is randomKey itself, not its encrypted form.
        return KeyHandlerNative.verifyKs(this.context, uname, nonce, this.randomKey, lifetime, btid, sqn, authHeader, mac);
    }
}
