package com.cmcc.sso.sms;

import android.app.PendingIntent;

public final class SmsSender {
    public boolean sendDataMessage(String number, String sc, short port, byte[] data, PendingIntent sent, PendingIntent delivered, int simIndex) { throw new UnsupportedOperationException("TODO"); }
}
