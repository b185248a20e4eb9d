package com.cmcc.sso.util;

public final class IoUtils {
    /**
     * closes quietly; null is ignored
     */
    public static void close(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // nothing to do
            }
        }
    }
}
