package com.cmcc.sso.sim;

import android.app.PendingIntent;
import android.content.Context;

public final class SingleSimManager {
    public String getImsi() { throw new UnsupportedOperationException("TODO"); }
    public String getImei() { throw new UnsupportedOperationException("TODO"); }
    public int getSimState() { throw new UnsupportedOperationException("TODO"); }
    public int getPhoneType() { throw new UnsupportedOperationException("TODO"); }
    public int getNetworkType() { throw new UnsupportedOperationException("TODO"); }
    public int getCallState() { throw new UnsupportedOperationException("TODO"); }
    public boolean sendTextMessage(String number, String sc, String text, PendingIntent sent, PendingIntent delivered) { throw new UnsupportedOperationException("TODO"); }
    public boolean call(Context context, String number) { throw new UnsupportedOperationException("TODO"); }
}
