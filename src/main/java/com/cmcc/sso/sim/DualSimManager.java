package com.cmcc.sso.sim;

import android.app.PendingIntent;
import android.content.Context;

public final class DualSimManager {
    public boolean isDualSim() { throw new UnsupportedOperationException("TODO"); }
    public String getImsi1() { throw new UnsupportedOperationException("TODO"); }
    public String getImsi2() { throw new UnsupportedOperationException("TODO"); }
    public String getImei1() { throw new UnsupportedOperationException("TODO"); }
    public String getImei2() { throw new UnsupportedOperationException("TODO"); }
    public int getSimState(int simIndex) { throw new UnsupportedOperationException("TODO"); }
    public int getPhoneType(int simIndex) { throw new UnsupportedOperationException("TODO"); }
    public int getNetworkType(int simIndex) { throw new UnsupportedOperationException("TODO"); }
    public int getCallState(int simIndex) { throw new UnsupportedOperationException("TODO"); }
    public boolean sendTextMessage(String number, String sc, String text, PendingIntent sent, PendingIntent delivered, int simIndex) { throw new UnsupportedOperationException("TODO"); }
    public boolean call(Context context, int simIndex, String number) { throw new UnsupportedOperationException("TODO"); }
}
