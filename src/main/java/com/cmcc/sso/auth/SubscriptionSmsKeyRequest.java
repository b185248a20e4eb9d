/*
 * Does the same HS key exchange as the single-SIM request, but sends the key SMS through the
 * SmsManager of the active subscription in the requested SIM slot. The subscription and SmsManager
 * are found by reflection. startWithSim calls execute only after at least one send call has been
 * made without an exception. Otherwise it reports 102208 to the listener. The random key is fixed
 * per instance, sent as encckek in the HTTP request, and passed to KeyHandlerNative in verifyKs.
 */
package com.cmcc.sso.auth;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.telephony.SmsManager;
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
import java.util.List;
import java.util.Map;

/**
 * Multi-SIM subscription SMS key request.
 * Sends the key data SMS through the subscription of the SIM in the given slot.
 */
public final class SubscriptionSmsKeyRequest extends AuthRequest {

    private String isSipApp;
    private String randomKey;
    private SmsSender subscriptionSender = null;

    public SubscriptionSmsKeyRequest(Context context, String isSipApp, String appId) {
        super(context, "HS", appId);
        this.isSipApp = isSipApp;
        // The same key value goes into the SMS payload, the encckek parameter and verifyKs, so it
        // must stay fixed for the lifetime of the instance.
        this.randomKey = Digest.hash(randomSeed() + DeviceInfo.getPhoneId(context));
        this.subscriptionSender = SimKeyProvider.getSmsSender(context);
    }

    private static String randomSeed() {
        byte[] seed = new byte[32];
        new SecureRandom().nextBytes(seed);
        return new BigInteger(1, seed).toString(16);
    }

    /**
     * 通过SubscriptionManager发送SMS密钥
     */
    private boolean sendKeyBySubscription(int simSlot, SmsSender sender) {
        // sent becomes true once a send call returns without throwing; the delivery result is not
        // checked, because both PendingIntents are null.
        boolean sent = false;
        // The given sender is only checked for null; the message itself goes through the
        // subscription's SmsManager.
        if (sender == null) {
            return false;
        }

        byte[] temp = this.randomKey.getBytes();
        byte[] smsContent = new byte[temp.length + 1];
        // One fixed leading byte followed by the key's bytes, the same layout as the single-SIM
        // request.
        smsContent[0] = (byte) 0x30;
        System.arraycopy(temp, 0, smsContent, 1, temp.length);

        // Any reflection or send failure is caught below and gives false. This includes an API
        // level without these methods and a null subscription list, which makes the loop throw.
        try {
            Class<?> subscriptionManagerClass = Class.forName("android.telephony.SubscriptionManager");

            Object subscriptionManager = subscriptionManagerClass.getMethod("from", Context.class)
                    .invoke(null, this.context);

            // 获取所有活跃的订阅信息
            @SuppressWarnings("unchecked")
            List<Object> subscriptions = (List<Object>) subscriptionManager.getClass()
                    .getMethod("getActiveSubscriptionInfoList")
                    .invoke(subscriptionManager);

            for (Object subscription : subscriptions) {
                int slotIndex = (Integer) subscription.getClass()
                        .getMethod("getSimSlotIndex")
                        .invoke(subscription);

                // simSlot counts from 1 while getSimSlotIndex counts from 0; for example, simSlot
                // 2 matches the subscription in slot index 1.
                if (slotIndex + 1 == simSlot) {
                    int subscriptionId = (Integer) subscription.getClass()
                            .getMethod("getSubscriptionId")
                            .invoke(subscription);

                    // 获取指定subscription的SmsManager
                    Object smsManager = SmsManager.class.getMethod("getSmsManagerForSubscriptionId",
                            int.class).invoke(null, subscriptionId);

                    // If more than one active subscription matched the slot, each would send, and
                    // one success is enough.
                    if (smsManager != null) {
                        smsManager.getClass().getMethod("sendDataMessage",
                                        String.class, String.class, short.class,
                                        byte[].class, PendingIntent.class, PendingIntent.class)
                                .invoke(smsManager, ServerConfig.getSmsNumber(this.context),
                                        null, ServerConfig.getConnectTimeout(), smsContent,
                                        null, null);
                        sent = true;
                    }
                }
            }
            return sent;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sent;
    }

    /**
     * 构建请求参数
     */
    @Override
    protected final void buildParams() {
        // Encrypted here, so a retry from handleResultCode encrypts the same key again.
        this.mParams.put("encckek", CryptoHelper.getInstance(this.context).encrypt(this.randomKey));
        this.mParams.put("isSipApp", this.isSipApp);
    }

    /**
     * 通过指定卡槽的SIM卡启动请求
     */
    public final void startWithSim(AuthCallback listener, int simSlot) {
        // If no SMS was sent, no HTTP request is made and no retry happens; the listener gets
        // 102208 directly.
        if (sendKeyBySubscription(simSlot, this.subscriptionSender)) {
            super.execute(listener);
        } else if (listener != null) {
            Bundle data = new Bundle();
            data.putInt("resultCode", 102208);
            listener.onResult(data);
        }
    }

    /**
     * 处理响应
     */
    @Override
    protected final void handleResponse(Map result) {
        handleKsResponse(result);
    }

    /**
     * 验证KS
     */
    @Override
    protected final boolean verifyKs(String uname, String nonce, long lifetime,
                                     String btid, long sqn, String authHeader, String mac) {
        // A reply without a Nonce pair fails here, and handleKsResponse then reports 103117.
        if (TextUtils.isEmpty(nonce)) {
            SsoLogger.logInfo("nonce is null");
            return false;
        }
        return KeyHandlerNative.verifyKs(this.context, uname, nonce, this.randomKey,
                lifetime, btid, sqn, authHeader, mac);
    }
}
