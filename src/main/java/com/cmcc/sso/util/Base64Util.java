/*
 * Encodes bytes as standard padded Base64 text with java.util.Base64's basic encoder.
 */
package com.cmcc.sso.util;

import java.util.Base64;

public final class Base64Util {
    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
