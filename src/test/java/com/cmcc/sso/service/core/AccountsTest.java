/*
 * Runs registration, password change, password reset and SMS-code checks through AuthnHelperCore,
 * and reads server() to see what the server stored. Every test gets a fresh helper in setUp. Two
 * kinds of code are used: registerUser and resetPassword take the SMS code itself, while
 * registerForRandom and resetPwdForRandom take the "validcode" that checkSmsCode returns for it.
 * Afterwards, logins with login type 2 show which password is now in force.
 */
package com.cmcc.sso.service.core;

import static com.cmcc.sso.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;

import com.cmcc.sso.sdk.auth.AuthnHelperCore;
import com.cmcc.sso.sdk.auth.TokenListener;

import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Register, reset and change passwords, SMS codes: through AuthnHelperCore against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private static final String NUMBER = "13900000002";
    private AuthnHelperCore helper;

    @Before
    public void setUp() {
        helper = newHelper();
    }

    /**
     * Reduces an answer to its resultCode; optInt gives 0 when the code is missing.
     */
    private static int code(Consumer<TokenListener> request) {
        return call(request).optInt("resultCode");
    }

    /**
     * busiType is passed through unchanged; registration uses "1" and the password resets use "2".
     */
    private void sendCode(String busiType) {
        assertEquals(102000, code(l -> helper.getSmsCode(APP_ID, APP_KEY, NUMBER, busiType, l)));
        assertNotNull(server().smsCode(NUMBER));
    }

    /**
     * Login type 2 with a password; a wrong password answers 103105.
     */
    private JSONObject login(String password) {
        return call(l -> helper.getAccessTokenByCondition(APP_ID, APP_KEY, 2, NUMBER, password, l));
    }

    /**
     * Checks the code the server sent and returns the "validcode" answered for it, which always
     * differs from the SMS code.
     */
    private String checkedCode(String busiType) {
        sendCode(busiType);
        JSONObject checked = call(l -> helper.checkSmsCode(APP_ID, APP_KEY, NUMBER, server().smsCode(NUMBER), busiType, l));
        assertEquals(102000, checked.optInt("resultCode"));
        assertNotEquals(server().smsCode(NUMBER), checked.optString("validcode"));
        return checked.optString("validcode");
    }

    @Test
    public void registerWithSmsCode() {
        sendCode("1");
        assertEquals(102000, code(l -> helper.registerUser(APP_ID, APP_KEY, NUMBER, "secret1", server().smsCode(NUMBER), l)));
        assertNotEquals("", login("secret1").optString("token"));

        sendCode("1");
        // The number is now registered, so a second registration is refused with 103265 and the
        // text BusinessThread gives for that code.
        JSONObject exists = call(l -> helper.registerUser(APP_ID, APP_KEY, NUMBER, "secret2", server().smsCode(NUMBER), l));
        assertEquals(103265, exists.optInt("resultCode"));
        assertEquals(BusinessThread.resultStringOf(103265), exists.optString("resultString"));
        // No code was ever sent to this number, so the made-up code is refused with 103108.
        assertEquals(103108, code(l -> helper.registerUser(APP_ID, APP_KEY, "13900000003", "secret3", "123456", l)));

        // the app is checked already: a refused number is answered without the network
        noNetwork();
        // The number has only ten digits, and with no network the refusal can only come from the
        // local check.
        JSONObject refused = call(l -> helper.registerUser(APP_ID, APP_KEY, "2390000000", "secret4", "123456", l));
        assertEquals(103106, refused.optInt("resultCode"));
        assertEquals(BusinessThread.resultStringOf(103106), refused.optString("resultString"));
    }

    @Test
    public void registerWithCheckedCode() {
        String validCode = checkedCode("1");
        assertEquals(102000, code(l -> helper.registerForRandom(APP_ID, APP_KEY, NUMBER, "secret1", validCode, l)));
        // The server stored the password that was sent with the validcode.
        assertEquals("secret1", server().password(NUMBER));
    }

    @Test
    public void passwordsOfAnExistingUser() {
        server().addUser(NUMBER, "old");
        // changePassword needs the right old password; "wrong" gets 103105 and changes nothing.
        assertEquals(103105, code(l -> helper.changePassword(APP_ID, APP_KEY, NUMBER, "wrong", "new1", l)));
        assertEquals(102000, code(l -> helper.changePassword(APP_ID, APP_KEY, NUMBER, "old", "new1", l)));
        assertEquals("new1", server().password(NUMBER));

        sendCode("2");
        assertEquals(102000, code(l -> helper.resetPassword(APP_ID, APP_KEY, NUMBER, "new2", server().smsCode(NUMBER), l)));
        // After the reset the previous password no longer logs in.
        assertEquals(103105, login("new1").optInt("resultCode"));
        assertNotEquals("", login("new2").optString("token"));

        String validCode = checkedCode("2");
        // The second reset uses the checked validcode with busiType "2".
        assertEquals(102000, code(l -> helper.resetPwdForRandom(APP_ID, APP_KEY, NUMBER, "new3", validCode, l)));
        assertEquals(103105, login("new2").optInt("resultCode"));
        assertNotEquals("", login("new3").optString("token"));
    }
}
