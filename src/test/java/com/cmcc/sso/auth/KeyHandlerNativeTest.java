/*
 * Checks that KeyHandlerNative keeps a key only when the header's MAC matches, and that tokens
 * come from that key and a counter. The test rebuilds the expected key and MAC itself with
 * HMAC-SHA256, then shows that a zero lifetime expires the key at once. Its last loop checks both
 * data SMS key requests: their "encckek" parameter decrypts to a secret that appears in no
 * parameter as plain text.
 */
package com.cmcc.sso.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cmcc.sso.util.CryptoHelper;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyHandlerNativeTest {
    /**
     * Gives HMAC-SHA256 of the UTF-8 data as lowercase hex; "%064x" puts back the leading zeros
     * that BigInteger drops, so the result is always 64 characters.
     */
    private static String hmac(String key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return String.format("%064x", new BigInteger(1, mac.doFinal(data.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void keepsAKeyWhoseMacIsRightAndRefusesAWrongOne() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        KeyHandlerNative.init(ctx);
        String header = "UP BTID=\"bt-1\",Nonce=\"n-1\",lifetime=\"60\",sqn=\"1\",username=\"u1\"";
        // The key the test expects is the nonce "n-1" MACed with the client secret "cnonce-1".
        String ks = hmac("cnonce-1", "n-1");
        String mac = hmac(ks, header);

        // With the wrong secret the key doesn't match the MAC, so nothing is stored and getToken
        // has no key to use.
        assertFalse(KeyHandlerNative.verifyKs(ctx, "u1", "n-1", "other-secret", 60, "bt-1", 1, header, mac));
        assertNull(KeyHandlerNative.getToken(ctx, "u1", "src", 1));

        assertTrue(KeyHandlerNative.verifyKs(ctx, "u1", "n-1", "cnonce-1", 60, "bt-1", 1, header, mac));
        assertEquals("bt-1", KeyHandlerNative.getBtid(ctx, "u1"));
        String token = KeyHandlerNative.getToken(ctx, "u1", "src", 1);
        // The token is the key's HMAC over the source and the counter joined together: "src" and 1
        // give "src1".
        assertEquals(hmac(ks, "src1"), token);
        assertNotEquals(token, KeyHandlerNative.getToken(ctx, "u1", "src", 2));

        // Lifetime 0 is still accepted, but after 5 ms the key has expired and getToken answers
        // null.
        assertTrue(KeyHandlerNative.verifyKs(ctx, "u1", "n-1", "cnonce-1", 0, "bt-1", 1, header, mac));
        Thread.sleep(5);
        assertNull(KeyHandlerNative.getToken(ctx, "u1", "src", 2));

        // the secret of a data SMS key request reaches the server only encrypted
        for (AuthRequest request : new AuthRequest[] {new SmsKeyRequest(ctx, "0", "app"), new SubscriptionSmsKeyRequest(ctx, "0", "app")}) {
            // buildParams fills mParams, which the loop then inspects.
            request.buildParams();
            String secret = CryptoHelper.getInstance(ctx).decrypt(request.mParams.get("encckek"));
            assertNotNull(secret);
            assertFalse(request.mParams.containsValue(secret));
        }
    }
}
