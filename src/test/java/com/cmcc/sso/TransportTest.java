package com.cmcc.sso;

import static com.cmcc.sso.TestSupport.APP_ID;
import static com.cmcc.sso.TestSupport.APP_KEY;
import static com.cmcc.sso.TestSupport.call;
import static com.cmcc.sso.TestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.os.Bundle;

import com.cmcc.sso.auth.AppInfoStore;
import com.cmcc.sso.sdk.auth.AuthnHelperCore;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Transport to the sign-in stand-in: setConnectUrl, the app check, network failures, TLS. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {

    private static int accountList(AuthnHelperCore helper, String appId) {
        // Only the result code of the account-list answer is kept.
        return call(l -> helper.getAccountList(appId, APP_KEY, l)).optInt("resultCode");
    }

    @Test
    public void setConnectUrlPointsTheNextRequestsAtTheStandIn() {
        AuthnHelperCore helper = TestSupport.newHelper();
        assertEquals(102000, accountList(helper, APP_ID));
        assertEquals(1, server().count("CK"));
    }

    @Test
    public void appCheckAsksTheServerOnceThenChecksLocally() throws Exception {
        AuthnHelperCore helper = TestSupport.newHelper();
        String wrongKey = "bar-key-7731-WRONG!";
        // A wrong key fails with 102202 and leaves no app info stored.
        assertEquals(102202, call(l -> helper.getAccountList(APP_ID, wrongKey, l)).optInt("resultCode"));
        assertNull(AppInfoStore.getAppInfo(TestSupport.app(), APP_ID));
        // With the right key, the answer comes from the server and the app info is stored.
        assertEquals(102000, accountList(helper, APP_ID));
        assertNotNull(AppInfoStore.getAppInfo(TestSupport.app(), APP_ID));
        assertEquals(102000, accountList(helper, APP_ID));
        // The second correct request is answered from the stored info, so the count stays at 2.
        assertEquals(2, server().count("CK"));
        assertEquals(102202, call(l -> helper.getSimInfo(APP_ID, wrongKey, l)).optInt("resultCode"));
        assertEquals(102000, accountList(helper, APP_ID));
        // After another wrong-key request, one of these two requests asks the server again, so the
        // count reaches 3.
        assertEquals(3, server().count("CK"));

        assertEquals(103119, accountList(helper, "unregistered-app-id"));
        shadowOf(TestSupport.app().getPackageManager()).getInternalMutablePackageInfo(TestSupport.app().getPackageName())
                .signatures = new Signature[] {new Signature("another signing certificate".getBytes())};
        // An unregistered id gives 103119 and a changed signing certificate gives 103101, and both
        // go to the server, taking the count from 3 to 5.
        assertEquals(103101, accountList(helper, APP_ID));
        assertEquals(5, server().count("CK"));

        Bundle noAppId = new Bundle();
        noAppId.putInt("commandid", 2);
        // A bare command 2 with no app id, sent straight to a business thread, must answer 102299.
        assertEquals(102299, TestSupport.dispatch(noAppId).getInt("resultCode"));
    }

    @Test
    public void requestToAnAddressWhereNothingListensEndsWithNetworkError() throws Exception {
        AuthnHelperCore helper = TestSupport.newHelper();
        int port;
        // Port 0 picks a free port, and the socket closes at the end of the try, so nothing
        // listens there when the request is sent.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        TestSupport.connectTo(helper, "http://127.0.0.1:" + port);
        // The refused connection must surface as 102102 and not hang.
        assertEquals(102102, accountList(helper, APP_ID));
    }

    @Test
    public void wapLoginReachesTheStandInOverTls() {
        AuthnHelperCore helper = TestSupport.newHelper();
        int code = call(l -> helper.getAccessToken(APP_ID, APP_KEY, null, "wap", l)).optInt("resultCode");
        assertEquals(1, server().count("WP"));
        assertEquals(102000, code);
    }
}
