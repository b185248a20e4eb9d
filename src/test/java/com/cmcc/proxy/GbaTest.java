package com.cmcc.proxy;

import static com.cmcc.sso.TestSupport.APP_ID;
import static com.cmcc.sso.TestSupport.APP_KEY;
import static com.cmcc.sso.TestSupport.call;
import static com.cmcc.sso.TestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.cmcc.sso.TestSupport;
import com.cmcc.sso.sdk.auth.AuthnHelperCore;

import gbaproxy.GbaProxyService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GbaTest {

    /** getAccessToken with "default"; the login channels it took, by request type, must be as given. */
    private static void tokenOver(AuthnHelperCore helper, int gba, int wap) {
        long start = System.currentTimeMillis();
        JSONObject result = call(l -> helper.getAccessToken(APP_ID, APP_KEY, null, "default", l));
        // 102000 is expected together with a non-empty token; the JSON text is used as the failure
        // message so the actual answer shows.
        assertEquals(result.toString(), 102000, result.optInt("resultCode"));
        assertFalse(result.optString("token").isEmpty());
        // The counts start from zero because TestSupport.newHelper resets the server.
        assertEquals(gba, server().count("GBA"));
        assertEquals(wap, server().count("WP"));
        // neither the wait for the proxy nor its timeout (10 s) is sat out
        assertTrue(System.currentTimeMillis() - start < 8000);
    }

    private static void tokenOverGba(IBinder service) {
        AuthnHelperCore helper = TestSupport.newHelper();
        TestSupport.gbaProxy(service);
        // A proxy that works leads to exactly one GBA request and no WAP request.
        tokenOver(helper, 1, 0);
    }

    @Test
    public void proxyGivesTokenOverGba() {
        tokenOverGba(new GbaProxyService());
    }

    /** The proxy as another process's binder: the calls go as parcels through GbaServiceProxy. */
    @Test
    public void remoteProxyGivesTokenOverGba() {
        GbaProxyService proxy = new GbaProxyService();
        // The service is hidden behind a bare Binder that forwards every transaction, so the SDK
        // has to marshal its calls instead of calling the service object.
        tokenOverGba(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return proxy.transact(code, data, reply, flags);
            }
        });
    }

    @Test
    public void proxyErrorFallsBackToWap() {
        AuthnHelperCore helper = TestSupport.newHelper();
        GbaProxyService proxy = new GbaProxyService();
        // The proxy's initialisation reports 95, which must lead to one WAP login and no GBA
        // login.
        proxy.setInitResult(95);
        TestSupport.gbaProxy(proxy);
        tokenOver(helper, 0, 1);
    }

    @Test
    public void noProxyGoesToWapAtOnce() {
        // newHelper already declared the proxy action unbindable, so no GBA attempt is expected.
        tokenOver(TestSupport.newHelper(), 0, 1);
    }
}
