package com.cmcc.sso.util;

import android.content.Context;

public final class DeviceInfo {
    public static String getImsi(Context context) { throw new UnsupportedOperationException("TODO"); }
    public static int getNetworkType(Context context) { throw new UnsupportedOperationException("TODO"); }
    public static boolean isNetworkAvailable(Context context) { throw new UnsupportedOperationException("TODO"); }
    public static String getPhoneId(Context context) { throw new UnsupportedOperationException("TODO"); }
    public static String getCpuId() { throw new UnsupportedOperationException("TODO"); }
    public static String getImei(Context context) { throw new UnsupportedOperationException("TODO"); }
    public static String getMacAddress() { throw new UnsupportedOperationException("TODO"); }
    public static String getSimNumber(Context context) { throw new UnsupportedOperationException("TODO"); }
    public static String getCellId(Context context) { throw new UnsupportedOperationException("TODO"); }
    public static String getLac(Context context) { throw new UnsupportedOperationException("TODO"); }
    public static String getMnc(Context context) { throw new UnsupportedOperationException("TODO"); }
    public static String getWifiMac(Context context) { throw new UnsupportedOperationException("TODO"); }
    public static String getWifiSsid(Context context) { throw new UnsupportedOperationException("TODO"); }
    public static String getLocationInfo(Context context) { throw new UnsupportedOperationException("TODO"); }
}
