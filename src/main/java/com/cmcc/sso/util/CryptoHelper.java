/*
 * Encrypts and decrypts text with AES in ECB mode with PKCS5 padding, and signs bytes with
 * HMAC-SHA256, all under one fixed 16-byte key held in the class. Cipher text and signatures
 * travel as Base64. Every method turns any failure, such as null input, bad Base64 or bad padding,
 * into null. Because ECB under a fixed key has no random input, equal plain text always encrypts
 * to equal Base64 text.
 */
package com.cmcc.sso.util;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES and HMAC-SHA256 under the key the SDK shares with the sign-in server; Base64 text.
 */
public final class CryptoHelper {
    private static final byte[] KEY = "cmcc-sso-sdk-key".getBytes(StandardCharsets.UTF_8);
    private static final CryptoHelper instance = new CryptoHelper();

    /**
     * Every caller gets the same instance, and the context is not used.
     */
    public static CryptoHelper getInstance(Context context) {
        return instance;
    }

    public String encrypt(String text) {
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * null for text that is not this key's cipher text
     */
    public String decrypt(String text) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A fresh Mac is made on each call, so concurrent callers of the shared instance share no MAC
     * state.
     */
    public String sign(byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only undoes Base64 and reads the bytes as UTF-8, with no decryption and no key.
     */
    public String decode(String text) {
        try {
            return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a new Cipher per call rather than keeping one, since a Cipher holds per-operation
     * state and the instance is shared.
     */
    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"));
        return cipher;
    }
}
