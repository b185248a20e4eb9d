/*
 * A thin wrapper over the default TelephonyManager and SmsManager, so each getter answers for the
 * system's default subscription. callIntent builds the call intent that DualSimManager also
 * reuses.
 */
package com.cmcc.sso.sim;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

/**
 * The phone's default SIM: its data, text messages and calls.
 */
public final class SingleSimManager {
    private final TelephonyManager tm;

    SingleSimManager(Context context) {
        this.tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getImsi() {
        return tm.getSubscriberId();
    }

    public String getImei() {
        return tm.getImei();
    }

    public int getSimState() {
        return tm.getSimState();
    }

    public int getPhoneType() {
        return tm.getPhoneType();
    }

    public int getNetworkType() {
        return tm.getNetworkType();
    }

    public int getCallState() {
        return tm.getCallState();
    }

    /** Hands the text to the default SmsManager. */
    public boolean sendTextMessage(String number, String sc, String text, PendingIntent sent, PendingIntent delivered) {
        SmsManager.getDefault().sendTextMessage(number, sc, text, sent, delivered);
        // Returns true once the text is handed to SmsManager. Send and delivery outcomes reach
        // only the PendingIntents.
        return true;
    }

    /** Starts the call to number. */
    public boolean call(Context context, String number) {
        context.startActivity(callIntent(number));
        return true;
    }

    static Intent callIntent(String number) {
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the call. The number is
        // appended after "tel:", so 123 gives tel:123.
        return new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
