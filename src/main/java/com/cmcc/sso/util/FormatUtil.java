/*
 * Holds the mobile-number check, MD5 hashing and the hex conversions that Digest, CipherUtil and
 * SignDigest build on.
 */
package com.cmcc.sso.util;

import java.security.MessageDigest;

public final class FormatUtil {
    /**
     * an 11-digit mobile number starting with 1
     */
    public static boolean isMobileNumber(String number) {
        // "13800000001" passes, while "+8613800000001" and "2380000000" fail on the leading
        // character or the length.
        return number != null && number.matches("^1\\d{10}$");
    }

    public static String md5(byte[] data) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            return null;
        }
    }

    static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Each byte gives exactly two lower-case hex digits, so -1 becomes "ff" and the output
            // is twice the input length.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    static byte[] fromHex(String hex) {
        // Two characters make one byte, so "0aff" gives {0x0a, (byte) 0xff}. An odd last character
        // is dropped, and a non-hex pair throws NumberFormatException.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
