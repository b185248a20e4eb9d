/*
 * Runs the token calls end to end: WAP on mobile data, data SMS on Wi-Fi, the choice between two
 * SIMs, SIP app passwords, and logins by condition. server().count(name) gives how many requests
 * of each kind the server saw, and the tests use it to tell a fresh login from a stored key or a
 * renewal. ageKeys sets the time of every key stored in ACCOUNT_KEYS to 0, which forces a renewal.
 * lastSms reads the destination of the last data SMS from the per-subscription SmsManager shadow.
 */
package com.cmcc.sso.service.core;

import static com.cmcc.sso.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.telephony.SmsManager;

import com.cmcc.sso.auth.AccountStore;
import com.cmcc.sso.sdk.auth.AuthnHelperCore;
import com.cmcc.sso.util.PrefsStore;
import com.cmcc.sso.values.ResString;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The token calls, end to end against the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static final String USER = "13900000002";
    private static final String USER2 = "13900000003";
    /**
     * Together with OPERATOR_IMSI it makes two operator SIMs, which the helper can't choose
     * between by itself.
     */
    private static final String OTHER_IMSI = "460009999999999";
    private AuthnHelperCore helper;

    @Before
    public void setUp() {
        helper = newHelper();
    }

    /**
     * The whole answer is the assertion message, so a failure shows what came back.
     */
    private static JSONObject ok(JSONObject answer) throws Exception {
        assertEquals(answer.toString(), 102000, answer.getInt("resultCode"));
        assertNotEquals("", answer.optString("token"));
        return answer;
    }

    private JSONObject token(String loginType) throws Exception {
        return ok(call(l -> helper.getAccessToken(APP_ID, APP_KEY, null, loginType, l)));
    }

    /**
     * subId 0 means the default SmsManager; any other value selects that subscription's manager.
     */
    private static String lastSms(int subId) {
        SmsManager sms = subId == 0 ? SmsManager.getDefault() : SmsManager.getSmsManagerForSubscriptionId(subId);
        return shadowOf(sms).getLastSentDataMessageParams().getDestinationAddress();
    }

    @Test
    public void wapLoginThenStoredKeyThenRenewedKeyOfAnEarlierDay() throws Exception {
        // The first default login goes over WAP and answers the device's MOBILE number with a
        // passid.
        JSONObject first = token("default");
        assertEquals(MOBILE, first.getString("username"));
        assertNotEquals("", first.getString("passid"));
        JSONObject second = token("default");
        // The second token comes from the stored key; each token differs and the sequence number
        // reaches 2.
        assertNotEquals(first.getString("token"), second.getString("token"));
        assertEquals(2, AccountStore.getSqn(context(), MOBILE));

        ageKeys();
        // The aged key is renewed (one UPD_KS) without a second WAP login, so WP stays at 1.
        ok(token("default"));
        assertEquals(1, server().count("UPD_KS"));
        assertEquals(1, server().count("WP"));

        // a manual account's key beside the device key: renewed with its own btid, answering that account
        server().addUser(USER, "pw1");
        ok(call(l -> helper.getAccessTokenByCondition(APP_ID, APP_KEY, 2, USER, "pw1", l)));
        ageKeys();
        // Login type 1 with a null password uses the account's stored key, so the renewal is
        // counted for USER, not for the device key.
        JSONObject stored = ok(call(l -> helper.getAccessTokenByCondition(APP_ID, APP_KEY, 1, USER, null, l)));
        assertEquals(USER, stored.getString("username"));
        assertEquals(2, server().count("UPD_KS"));
    }

    private static void ageKeys() throws Exception {
        JSONObject keys = new JSONObject(PrefsStore.getString(context(), "ACCOUNT_KEYS", "{}"));
        for (Iterator<String> it = keys.keys(); it.hasNext(); ) {
            // Time 0 puts every key on an earlier day than any current time.
            keys.getJSONObject(it.next()).put("time", 0);
        }
        PrefsStore.putString(context(), "ACCOUNT_KEYS", keys.toString());
    }

    @Test
    public void wifiOneSimLogsInByDataSms() throws Exception {
        wifi();
        // On Wi-Fi with one SIM the key comes by data SMS, sent from the default SmsManager to
        // SMS_NUMBER.
        ok(token("default"));
        assertEquals(SMS_NUMBER, lastSms(0));
        assertEquals(1, server().count("HS"));
    }

    @Test
    public void twoSimsNonePickedAskThenSelectedSimLogsIn() throws Exception {
        wifi();
        sims(OPERATOR_IMSI, OTHER_IMSI);
        JSONObject ask = call(l -> helper.getAccessToken(APP_ID, APP_KEY, null, "default", l));
        // With two operator SIMs and none picked, the answer is 102300 carrying a "randomsso"
        // value, which selectSimLogin must hand back.
        assertEquals(102300, ask.getInt("resultCode"));
        long randomSso = ask.getLong("randomsso");
        ok(call(l -> helper.selectSimLogin(1, randomSso, l)));
        assertEquals(SMS_NUMBER, lastSms(1));

        // one operator SIM of two: that SIM logs in at once, its own request queued again
        sims(OTHER_IMSI, "460011234567890");
        ok(token("default"));
        // The data SMS again leaves through subscription 1, and HS reaches 2.
        assertEquals(SMS_NUMBER, lastSms(1));
        assertEquals(2, server().count("HS"));
    }

    @Test
    public void sipAppPasswordByWapThenByStoredKey() throws Exception {
        String expected = server().sipPassword(MOBILE, SIP_APP_ID);
        assertNotNull(expected);
        // Both calls answer the same SIP password, while the server sees only one WAP login and
        // one QAP request.
        for (int i = 0; i < 2; i++) {
            JSONObject answer = ok(call(l -> helper.getAppPassword(SIP_APP_ID, SIP_APP_KEY, null, "default", l)));
            assertEquals(expected, answer.getString("password"));
        }
        assertEquals(1, server().count("WP"));
        assertEquals(1, server().count("QAP"));
    }

    @Test
    public void bySimIdWapOnDataSimDataSmsOnTheOther() throws Exception {
        sims(OPERATOR_IMSI, OTHER_IMSI);
        // SIM 1 logs in over WAP; SIM 2 then gets the app password by data SMS through its own
        // subscription.
        ok(call(l -> helper.getAccessTokenBySimId(APP_ID, APP_KEY, 1, l)));
        assertEquals(1, server().count("WP"));
        JSONObject answer = ok(call(l -> helper.getAppPasswordBySimId(SIP_APP_ID, SIP_APP_KEY, 2, l)));
        assertEquals(server().sipPassword(MOBILE, SIP_APP_ID), answer.getString("password"));
        assertEquals(SMS_NUMBER, lastSms(2));
        assertEquals(1, server().count("HS"));

        Bundle unchecked = new Bundle();
        // Command id 39 sent straight through dispatch, for an app id that was never checked,
        // answers 102299.
        unchecked.putInt("commandid", 39);
        unchecked.putString("appid", "unchecked-app");
        assertEquals(102299, dispatch(unchecked).getInt("resultCode"));
    }

    @Test
    public void byConditionAccountListChangeAccountCleanSsoThenNoSimManualFailsWithTheList() throws Exception {
        server().addUser(USER, "pw1");
        server().addUser(USER2, "pw2");
        JSONObject wrong = call(l -> helper.getAccessTokenByCondition(APP_ID, APP_KEY, 2, USER, "bad", l));
        assertEquals(103105, wrong.getInt("resultCode"));
        assertEquals(ResString.str_result_string_error_password, wrong.getString("resultString"));
        ok(call(l -> helper.getAccessTokenByCondition(APP_ID, APP_KEY, 2, USER, "pw1", l)));
        assertEquals(102000, call(l -> helper.getSmsCode(APP_ID, APP_KEY, USER2, "1", l)).getInt("resultCode"));
        String code = server().smsCode(USER2);
        // Login type 3 takes an SMS code in place of the password.
        assertEquals(USER2, ok(call(l -> helper.getAccessTokenByCondition(APP_ID, APP_KEY, 3, USER2, code, l))).getString("username"));

        noNetwork();
        // With no network, type 1 still works for a stored account; a number with no stored key
        // answers 102299.
        ok(call(l -> helper.getAccessTokenByCondition(APP_ID, APP_KEY, 1, USER, null, l)));
        assertEquals(102299, call(l -> helper.getAccessTokenByCondition(APP_ID, APP_KEY, 1, "13900000009", null, l)).getInt("resultCode"));
        mobileData();
        JSONObject sip = ok(call(l -> helper.getAppPasswordByCondition(SIP_APP_ID, SIP_APP_KEY, 2, USER2, "pw2", l)));
        assertEquals(server().sipPassword(USER2, SIP_APP_ID), sip.getString("password"));

        assertEquals(2, call(l -> helper.getAccountList(APP_ID, APP_KEY, l)).getJSONArray("userlist").length());
        // changeAccount answers the list without the named user, and getAccountList afterwards
        // gives the same list.
        JSONArray others = call(l -> helper.changeAccount(USER, l)).getJSONArray("userlist");
        assertEquals(1, others.length());
        assertEquals(USER2, others.getJSONObject(0).getString("username"));
        assertEquals(others.toString(), call(l -> helper.getAccountList(APP_ID, APP_KEY, l)).getJSONArray("userlist").toString());
        ok(call(l -> helper.getAccessTokenByCondition(APP_ID, APP_KEY, 2, USER, "pw1", l)));
        // cleanSSO sends one SLT request; after it only USER2 is left in the account list.
        assertEquals(102000, call(l -> helper.cleanSSO(l)).getInt("resultCode"));
        assertEquals(1, server().count("SLT"));
        wifi();
        sims();
        // With Wi-Fi and no SIM, the manual login fails with 102201 and answers the remaining
        // list.
        JSONObject failed = call(l -> helper.getAccessToken(APP_ID, APP_KEY, null, "mannal", l));
        assertEquals(102201, failed.getInt("resultCode"));
        JSONArray left = failed.getJSONArray("userlist");
        assertEquals(1, left.length());
        assertEquals(USER2, left.getJSONObject(0).getString("username"));
    }
}
