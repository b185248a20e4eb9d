/*
 * Checks the SIM calls of AuthnHelperCore against Robolectric's telephony, SMS and activity
 * shadows: getSimInfo with one, two and no SIMs and without phone-state permission, then
 * sendMessage and dial on the default SIM and on SIM 2. The last test runs
 * SimCardChecker.getCmccSimNo over four pairs of IMSIs. tm(subId) gives the default
 * TelephonyManager for 0 and a per-subscription one otherwise, matching how the calls map SIM ids
 * to subscriptions.
 */
package com.cmcc.sso.sim;

import static com.cmcc.sso.TestSupport.APP_ID;
import static com.cmcc.sso.TestSupport.APP_KEY;
import static com.cmcc.sso.TestSupport.OPERATOR_IMSI;
import static com.cmcc.sso.TestSupport.app;
import static com.cmcc.sso.TestSupport.call;
import static com.cmcc.sso.TestSupport.sims;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.cmcc.sso.TestSupport;
import com.cmcc.sso.sdk.auth.AuthnHelperCore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

@RunWith(RobolectricTestRunner.class)
public class SimTest {
    private static final String OTHER_IMSI = "460011234567890";

    private static TelephonyManager tm(int subId) {
        TelephonyManager tm = app().getSystemService(TelephonyManager.class);
        return subId == 0 ? tm : tm.createForSubscriptionId(subId);
    }

    @Test
    public void getSimInfo() throws Exception {
        AuthnHelperCore helper = TestSupport.newHelper();
        shadowOf(tm(0)).setImei("861234567890001");
        // The default setup has one SIM, so "dualsim" is 1 and the single entry carries its IMSI
        // and the IMEI set just above.
        JSONObject one = call(l -> helper.getSimInfo(APP_ID, APP_KEY, l));
        assertEquals(102000, one.getInt("resultCode"));
        assertEquals(1, one.getInt("dualsim"));
        JSONObject sim = one.getJSONArray("dualsimData").getJSONObject(0);
        assertEquals(OPERATOR_IMSI, sim.getString("imsi"));
        assertEquals("861234567890001", sim.getString("imei"));

        sims(OPERATOR_IMSI, OTHER_IMSI);
        // The second entry takes its IMEI from subscription 2 and reports "simId" 2.
        shadowOf(tm(2)).setImei("861234567890002");
        JSONObject two = call(l -> helper.getSimInfo(APP_ID, APP_KEY, l));
        assertEquals(2, two.getInt("dualsim"));
        JSONArray both = two.getJSONArray("dualsimData");
        assertEquals(OPERATOR_IMSI, both.getJSONObject(0).getString("imsi"));
        assertEquals(2, both.getJSONObject(1).getInt("simId"));
        assertEquals(OTHER_IMSI, both.getJSONObject(1).getString("imsi"));
        assertEquals("861234567890002", both.getJSONObject(1).getString("imei"));

        sims();
        // No SIM is not an error: the call still answers 102000, with "dualsim" 0.
        JSONObject none = call(l -> helper.getSimInfo(APP_ID, APP_KEY, l));
        assertEquals(102000, none.getInt("resultCode"));
        assertEquals(0, none.getInt("dualsim"));

        TestSupport.denyPhoneState();
        // Without phone-state permission getSimInfo answers 102299.
        assertEquals(102299, call(l -> helper.getSimInfo(APP_ID, APP_KEY, l)).getInt("resultCode"));
    }

    @Test
    public void sendMessage() throws Exception {
        AuthnHelperCore helper = TestSupport.newHelper();
        // SIM id 0 sends a text message through the default SmsManager.
        assertEquals(102000, call(l -> helper.sendMessage(APP_ID, APP_KEY, "10086", "one", 0, l)).getInt("resultCode"));
        TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("10086", sent.getDestinationAddress());
        assertEquals("one", sent.getText());

        sims(OPERATOR_IMSI, OTHER_IMSI);
        assertEquals(102000, call(l -> helper.sendMessage(APP_ID, APP_KEY, "10010", "two", 2, l)).getInt("resultCode"));
        sent = shadowOf(SmsManager.getSmsManagerForSubscriptionId(2)).getLastSentTextMessageParams();
        assertEquals("10010", sent.getDestinationAddress());
        assertEquals("two", sent.getText());
        // SIM id 2 used only subscription 2; subscription 1 sent nothing.
        assertNull(shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentTextMessageParams());
    }

    @Test
    public void dial() throws Exception {
        AuthnHelperCore helper = TestSupport.newHelper();
        assertEquals(102000, call(l -> helper.dial(APP_ID, APP_KEY, "10086", 0, l)).getInt("resultCode"));
        Intent started = shadowOf(app()).getNextStartedActivity();
        // Dialing starts an ACTION_CALL activity with a "tel:" URI made from the number.
        assertEquals(Intent.ACTION_CALL, started.getAction());
        assertEquals("tel:10086", started.getDataString());
        // With only the default SIM present, SIM id 1 is refused with 102299.
        assertEquals(102299, call(l -> helper.dial(APP_ID, APP_KEY, "10086", 1, l)).getInt("resultCode"));

        sims(OPERATOR_IMSI, OTHER_IMSI);
        assertEquals(102000, call(l -> helper.dial(APP_ID, APP_KEY, "10010", 2, l)).getInt("resultCode"));
        started = shadowOf(app()).getNextStartedActivity();
        assertEquals("tel:10010", started.getDataString());
        // Dialing on SIM 2 adds a phone account handle whose id is "2".
        PhoneAccountHandle account = started.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE);
        assertEquals("2", account.getId());
    }

    @Test
    public void cmccSimNoIsTheOnlyOperatorSim() {
        // Each row holds two IMSIs and the expected answer: the 1-based slot of the only operator
        // SIM, or 0 as the last two rows expect.
        String[][] cases = {{OPERATOR_IMSI, OTHER_IMSI, "1"}, {OTHER_IMSI, "460071234567890", "2"},
                {"460021234567890", "460081234567890", "0"}, {OTHER_IMSI, "310001234567890", "0"}};
        for (String[] c : cases) {
            sims(c[0], c[1]);
            // The message names the IMSI pair, so a failure shows which row broke.
            assertEquals(c[0] + "," + c[1], Integer.parseInt(c[2]), new SimCardChecker(app()).getCmccSimNo());
        }
    }
}
