package com.cmcc.sso.sms;

import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.List;

/**
 * Sends data messages through the SmsManager of a SIM.
 */
public final class SmsSender {
    private final SubscriptionManager sm;

    SmsSender(Context context) {
        this.sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
    }

    /**
     * Sends through the SIM at simIndex (0 = slot 0), or the default SmsManager when the phone lists fewer
     * than two SIMs. True once handed over, false when it can't be.
     */
    public boolean sendDataMessage(String number, String sc, short port, byte[] data, PendingIntent sent, PendingIntent delivered, int simIndex) {
        try {
            SmsManager smsManager = SmsManager.getDefault();
            List<SubscriptionInfo> subs = sm.getActiveSubscriptionInfoList();
            if (subs != null && subs.size() >= 2) {
                SubscriptionInfo info = sm.getActiveSubscriptionInfoForSimSlotIndex(simIndex);
                if (info == null) {
                    return false;
                }
                smsManager = SmsManager.getSmsManagerForSubscriptionId(info.getSubscriptionId());
            }
            smsManager.sendDataMessage(number, sc, port, data, sent, delivered);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
