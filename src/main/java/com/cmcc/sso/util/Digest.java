/*
 * Computes SHA-256 digests of UTF-8 text or of a file's bytes, as 64 lower-case hex characters
 * from FormatUtil.toHex. Any failure, including null text or an unreadable file, gives null.
 */
package com.cmcc.sso.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * SHA-256 digests as lower-case hex
 */
public final class Digest {
    public static String hash(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return FormatUtil.toHex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    public static String hashFile(File file) {
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            in = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            int n;
            // The file is streamed in 4096-byte chunks, so large files are never held in memory
            // whole; read returns -1 at the end, which stops the loop.
            while ((n = in.read(buffer)) > 0) {
                md.update(buffer, 0, n);
            }
            return FormatUtil.toHex(md.digest());
        } catch (Exception e) {
            return null;
        } finally {
            // The stream is closed whether the digest succeeds or fails, and a stream that was
            // never opened stays null and is skipped.
            IoUtils.close(in);
        }
    }
}
