/*
 * Checks that AuthnHelperCore refuses bad input and account calls made before an app check, each
 * refusal answering its caller once and at once. A second test makes a request wait on a server
 * socket that never replies, so a refused cleanSSO can be made meanwhile and its answer kept apart
 * from the pending one. The last test silences SsoLogger through disableLog and then puts its
 * static level back with reflection.
 */
package com.cmcc.sso.sdk.auth;

import static com.cmcc.sso.TestSupport.APP_ID;
import static com.cmcc.sso.TestSupport.APP_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cmcc.sso.TestSupport;
import com.cmcc.sso.util.PrefsStore;
import com.cmcc.sso.util.SsoLogger;
import com.cmcc.sso.values.ResString;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AuthnHelperCoreTest {
    private final AuthnHelperCore helper = new AuthnHelperCore();
    /**
     * Collects every answer a call's listener gets, so both late and duplicate answers show up in
     * its size.
     */
    private final List<JSONObject> answers = new ArrayList<>();

    /** Each call answers code and its message at once, and queues nothing. */
    private void expectRefused(int code, String message, List<Consumer<TokenListener>> calls) throws Exception {
        helper.init(TestSupport.context());
        for (Consumer<TokenListener> call : calls) {
            // Cleared for each call, so each call must answer exactly once by itself.
            answers.clear();
            call.accept(answers::add);
            assertEquals(1, answers.size());
            assertEquals(code, answers.get(0).getInt("resultCode"));
            assertEquals(message, answers.get(0).getString("resultString"));
        }
        // A request that had been queued would answer later; after 300 ms the last call still has
        // just its one answer and the helper isn't processing.
        Thread.sleep(300);
        assertEquals(1, answers.size());
        assertFalse(helper.isProcessing());
    }

    @Test
    public void inputErrorsAnswer102203AndQueueNothing() throws Exception {
        // Rejected are null, empty or blank app ids and keys, a comma in a username, login type 4,
        // SIM ids 3 and -1, a letter or a space in a phone number, and SIM 0 for selectSimLogin.
        expectRefused(102203, ResString.str_input_param_error, List.of(
                l -> helper.getAccountList(null, APP_KEY, l),
                l -> helper.getSimInfo(APP_ID, "", l),
                l -> helper.getAccessToken(" ", APP_KEY, null, null, l),
                l -> helper.getAccessTokenByCondition(APP_ID, " ", 2, "user", "pw", l),
                l -> helper.getAccessTokenByCondition(APP_ID, APP_KEY, 2, "a,b", "pw", l),
                l -> helper.getSmsCode(APP_ID, APP_KEY, "a,b", "1", l),
                l -> helper.getAccessTokenByCondition(APP_ID, APP_KEY, 4, "user", "pw", l),
                l -> helper.getAccessTokenBySimId(APP_ID, APP_KEY, 3, l),
                l -> helper.getAppPasswordBySimId(APP_ID, APP_KEY, -1, l),
                l -> helper.sendMessage(APP_ID, APP_KEY, "10086", "hi", 3, l),
                l -> helper.dial(APP_ID, APP_KEY, "1008a", 0, l),
                l -> helper.sendMessage(APP_ID, APP_KEY, "100 86", "hi", 1, l),
                l -> helper.selectSimLogin(0, 1L, l)));
    }

    @Test
    public void accountCallsBeforeAnAppCheckAnswer102202() throws Exception {
        // selectSimLogin with SIM 1 passes the input check that SIM 0 failed, and is refused only
        // because no app is checked yet.
        expectRefused(102202, ResString.str_check_appsign_failed, List.of(
                l -> helper.changeAccount("user", l),
                l -> helper.cleanSSO(l),
                l -> helper.selectSimLogin(1, 1L, l)));

        // refused while another request waits for the server: that request still answers its own caller
        TestSupport.newHelper();
        answers.clear();
        // Port 0 picks a free port; the socket accepts the connection but never replies, so
        // getAccountList stays pending.
        ServerSocket silent = new ServerSocket(0);
        PrefsStore.putString(TestSupport.context(), "connectUrl", "http://127.0.0.1:" + silent.getLocalPort());
        Thread refused = new Thread(() -> {
            // Once the pending request has connected, cleanSSO is refused at once; leaving this
            // block closes the accepted connection, and the pending request then fails with
            // 102102.
            try (Socket waiting = silent.accept()) {
                helper.cleanSSO(answers::add);
                silent.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        refused.start();
        // TestSupport.call returns the pending request's answer; it gets 102102, not the refusal
        // meant for cleanSSO.
        assertEquals(102102, TestSupport.call(l -> helper.getAccountList(APP_ID, APP_KEY, l)).getInt("resultCode"));
        refused.join();
        assertEquals(1, answers.size());
        assertEquals(102202, answers.get(0).getInt("resultCode"));
    }

    @Test
    public void disableLogSilencesTheSdkAndTheNextRequest() throws Exception {
        AuthnHelperCore core = TestSupport.newHelper();
        // SsoLogger.level is static, so the finally block resets it to 0 and later tests in the
        // same JVM log again.
        Field level = SsoLogger.class.getDeclaredField("level");
        level.setAccessible(true);
        try {
            core.disableLog();
            ShadowLog.clear();
            SsoLogger.logErrorMessage("silenced");
            JSONObject answer = TestSupport.call(l -> core.getAccountList(APP_ID, APP_KEY, l));
            assertEquals(102000, answer.getInt("resultCode"));
            // Neither the direct log call nor the request that follows wrote anything under the
            // "CMCC_SSO" tag.
            assertTrue(ShadowLog.getLogsForTag("CMCC_SSO").isEmpty());
        } finally {
            level.set(null, 0);
        }
    }
}
