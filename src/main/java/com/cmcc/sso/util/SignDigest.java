package com.cmcc.sso.util;

import java.security.MessageDigest;

/**
 * SHA-1 digest of a signing certificate, lower-case hex
 */
public final class SignDigest {
    public static String digest(byte[] data) {
        try {
            return FormatUtil.toHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (Exception e) {
            return null;
        }
    }
}
