/*
 * Reads SIM, network, identity, cell, Wi-Fi and location details from Android's system services
 * and files. Most getters catch failures and return "" or null. getImsi and getNetworkType do not
 * catch, so a SecurityException or a missing service reaches their callers. getPhoneId falls back
 * to a random id stored in PrefsStore, so it stays the same across calls when the Android id is
 * empty.
 */
package com.cmcc.sso.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * the phone's SIMs, network and identity as Android reports them
 */
public final class DeviceInfo {
    /**
     * "imsi1,imsi2" with two active SIMs, else the SIM's subscriber id (null or empty: no SIM);
     * throws SecurityException without the phone-state permission
     */
    public static String getImsi(Context context) {
        TelephonyManager tm = telephony(context);
        SubscriptionManager sm = context.getSystemService(SubscriptionManager.class);
        List<SubscriptionInfo> subs = sm == null ? null : sm.getActiveSubscriptionInfoList();
        // Only exactly two active subscriptions give the joined form; none, one or three SIMs fall
        // through to the default subscriber id.
        if (subs != null && subs.size() == 2) {
            // The sort works on a copy so that the list returned by the manager is never changed.
            subs = new ArrayList<SubscriptionInfo>(subs);
            // Sorting by slot fixes the order, so slot 0 comes first whatever order the manager
            // listed them in.
            subs.sort(Comparator.comparingInt(SubscriptionInfo::getSimSlotIndex));
            return tm.createForSubscriptionId(subs.get(0).getSubscriptionId()).getSubscriberId() + ","
                    + tm.createForSubscriptionId(subs.get(1).getSubscriptionId()).getSubscriberId();
        }
        // With one SIM this is that SIM's id; with no SIM it is whatever the manager reports,
        // which may be null.
        return tm.getSubscriberId();
    }

    /**
     * 3 on mobile data, 1 on Wi-Fi, 0 otherwise
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Mobile is tested first, and any connected type other than mobile or Wi-Fi, such as
        // Ethernet, gives 0.
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return 3;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * the phone's Android id, or else a random id kept for this install
     */
    public static String getPhoneId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            // An empty Android id falls back to the id stored under "PHONE_ID", and only when that
            // is also empty is a new one made and stored.
            id = PrefsStore.getString(context, "PHONE_ID", null);
            if (TextUtils.isEmpty(id)) {
                // Removing the dashes from a random UUID leaves 32 lower-case hex characters.
                id = UUID.randomUUID().toString().replace("-", "");
                PrefsStore.putString(context, "PHONE_ID", id);
            }
        }
        return id;
    }

    /**
     * the Serial line of /proc/cpuinfo, "" if none
     */
    public static String getCpuId() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                // For a line such as "Serial : 0000abcd", everything after the first colon,
                // trimmed, is returned, which here is "0000abcd".
                if (line.startsWith("Serial") && line.contains(":")) {
                    return line.substring(line.indexOf(':') + 1).trim();
                }
            }
        } catch (Exception e) {
            // no cpu info
        } finally {
            // The reader is closed in finally, so it is also closed on the early return from
            // inside the loop.
            IoUtils.close(reader);
        }
        return "";
    }

    public static String getImei(Context context) {
        try {
            return telephony(context).getImei();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getMacAddress() {
        try {
            // Only the interface named wlan0 is read; without it, or without a hardware address,
            // the result is "".
            NetworkInterface nif = NetworkInterface.getByName("wlan0");
            byte[] mac = nif == null ? null : nif.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                // The separator goes before every byte but the first, and masking with 0xff makes
                // a byte such as -1 print as "ff", not a sign-extended value; six bytes give
                // "0a:1b:2c:3d:4e:5f".
                sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getSimNumber(Context context) {
        try {
            return telephony(context).getSimSerialNumber();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getCellId(Context context) {
        GsmCellLocation location = cellLocation(context);
        return location == null ? "" : String.valueOf(location.getCid());
    }

    public static String getLac(Context context) {
        GsmCellLocation location = cellLocation(context);
        return location == null ? "" : String.valueOf(location.getLac());
    }

    public static String getMnc(Context context) {
        try {
            String operator = telephony(context).getNetworkOperator();
            // The operator string is the 3-digit MCC followed by the MNC, so "46000" gives "00";
            // strings of three characters or fewer give "".
            return operator != null && operator.length() > 3 ? operator.substring(3) : "";
        } catch (Exception e) {
            return "";
        }
    }

    public static String getWifiMac(Context context) {
        WifiInfo info = wifiInfo(context);
        // This is the BSSID of the access point the phone is connected to, not the phone's own
        // MAC.
        return info == null ? "" : info.getBSSID();
    }

    public static String getWifiSsid(Context context) {
        WifiInfo info = wifiInfo(context);
        return info == null ? "" : info.getSSID();
    }

    /**
     * "latitude,longitude" of the last known network location, "" if none
     */
    public static String getLocationInfo(Context context) {
        try {
            LocationManager lm = context.getSystemService(LocationManager.class);
            // Only the cached network-provider fix is read; no new fix is requested, so a phone
            // that never had one gives "".
            Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            return location == null ? "" : location.getLatitude() + "," + location.getLongitude();
        } catch (Exception e) {
            return "";
        }
    }

    private static TelephonyManager telephony(Context context) {
        return context.getSystemService(TelephonyManager.class);
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // A missing ConnectivityManager counts the same as no active network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    private static GsmCellLocation cellLocation(Context context) {
        try {
            Object location = telephony(context).getCellLocation();
            // A location that is not a GSM cell location, such as a CDMA one, is treated as
            // absent, so the cell id and LAC come out as "".
            return location instanceof GsmCellLocation ? (GsmCellLocation) location : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static WifiInfo wifiInfo(Context context) {
        try {
            // The WifiManager is taken from the application context; a missing manager throws and
            // comes back as null.
            return context.getApplicationContext().getSystemService(WifiManager.class).getConnectionInfo();
        } catch (Exception e) {
            return null;
        }
    }
}
