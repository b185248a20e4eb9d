/*
 * Addresses each SIM by slot index. subId maps a slot to its active subscription id, and simTm
 * derives a TelephonyManager bound to that subscription. Each per-SIM getter returns null or a
 * fixed platform constant when the slot has no active subscription. Texts and calls go through the
 * same subId lookup and return false instead of acting when the slot is empty.
 */
package com.cmcc.sso.sim;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.List;

/**
 * The phone's SIMs by index (0 = slot 0): their data, text messages and calls.
 */
public final class DualSimManager {
    private final TelephonyManager tm;
    private final SubscriptionManager sm;

    DualSimManager(Context context) {
        this.tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        this.sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
    }

    /** True when two SIMs are active. */
    public boolean isDualSim() {
        List<SubscriptionInfo> subs = sm.getActiveSubscriptionInfoList();
        // A null list counts as not dual, and three or more active subscriptions still return
        // true.
        return subs != null && subs.size() >= 2;
    }

    /**
     * The 1 and 2 suffixes map to slot indexes 0 and 1.
     */
    public String getImsi1() {
        return getImsi(0);
    }

    public String getImsi2() {
        return getImsi(1);
    }

    public String getImei1() {
        return getImei(0);
    }

    public String getImei2() {
        return getImei(1);
    }

    private String getImsi(int simIndex) {
        TelephonyManager sim = simTm(simIndex);
        return sim == null ? null : sim.getSubscriberId();
    }

    private String getImei(int simIndex) {
        TelephonyManager sim = simTm(simIndex);
        return sim == null ? null : sim.getImei();
    }

    /**
     * An inactive slot reads as SIM_STATE_ABSENT without asking the platform.
     */
    public int getSimState(int simIndex) {
        TelephonyManager sim = simTm(simIndex);
        return sim == null ? TelephonyManager.SIM_STATE_ABSENT : sim.getSimState();
    }

    public int getPhoneType(int simIndex) {
        TelephonyManager sim = simTm(simIndex);
        return sim == null ? TelephonyManager.PHONE_TYPE_NONE : sim.getPhoneType();
    }

    public int getNetworkType(int simIndex) {
        TelephonyManager sim = simTm(simIndex);
        return sim == null ? TelephonyManager.NETWORK_TYPE_UNKNOWN : sim.getNetworkType();
    }

    public int getCallState(int simIndex) {
        TelephonyManager sim = simTm(simIndex);
        // An inactive slot reads as idle rather than raising an error.
        return sim == null ? TelephonyManager.CALL_STATE_IDLE : sim.getCallState();
    }

    /** Hands the text to the SmsManager of the SIM at simIndex; false when there is none. */
    public boolean sendTextMessage(String number, String sc, String text, PendingIntent sent, PendingIntent delivered, int simIndex) {
        int subId = subId(simIndex);
        if (subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            return false;
        }
        // The per-subscription SmsManager sends from that SIM, not the default one. true means the
        // text was handed over, not that it was delivered.
        SmsManager.getSmsManagerForSubscriptionId(subId).sendTextMessage(number, sc, text, sent, delivered);
        return true;
    }

    /** Starts the call to number on the phone account of the SIM at simIndex; false when there is none. */
    public boolean call(Context context, int simIndex, String number) {
        int subId = subId(simIndex);
        if (subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            return false;
        }
        // The telephony service's account of a SIM is named by its subscription id.
        PhoneAccountHandle account = new PhoneAccountHandle(new ComponentName("com.android.phone",
                "com.android.services.telephony.TelephonyConnectionService"), String.valueOf(subId));
        TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        // The handle built above is only a fallback. Any call-capable account whose subscription
        // id matches replaces it, and if several match, the last one wins.
        for (PhoneAccountHandle handle : telecom.getCallCapablePhoneAccounts()) {
            if (tm.getSubscriptionId(handle) == subId) {
                account = handle;
            }
        }
        // Reuses SingleSimManager's ACTION_CALL intent, whose FLAG_ACTIVITY_NEW_TASK lets a
        // non-Activity context start it.
        Intent intent = SingleSimManager.callIntent(number);
        intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account);
        context.startActivity(intent);
        return true;
    }

    private int subId(int simIndex) {
        // Only active subscriptions are found, so an empty or inactive slot gives
        // INVALID_SUBSCRIPTION_ID. Every caller in this class checks for that value.
        SubscriptionInfo info = sm.getActiveSubscriptionInfoForSimSlotIndex(simIndex);
        return info == null ? SubscriptionManager.INVALID_SUBSCRIPTION_ID : info.getSubscriptionId();
    }

    private TelephonyManager simTm(int simIndex) {
        int subId = subId(simIndex);
        // The derived TelephonyManager answers for this subscription rather than the default one.
        return subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID ? null : tm.createForSubscriptionId(subId);
    }
}
