package com.cmcc.sso.service.core;

import static com.cmcc.sso.TestSupport.*;
import static org.junit.Assert.assertEquals;

import com.cmcc.sso.sdk.auth.AuthnHelperCore;
import com.cmcc.sso.util.PrefsStore;

import java.net.ServerSocket;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** checkNewVersion, and the check the SDK makes after its answers at most once a day. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {
    /** waits up to 10 s for the setting to pass the test; its value then */
    private static String await(String key, Predicate<String> done) throws InterruptedException {
        String value;
        for (int i = 0; !done.test(value = PrefsStore.getString(app(), key, "")) && i < 500; i++) {
            Thread.sleep(20);
        }
        return value;
    }

    @Test
    public void checkNewVersion() throws Exception {
        AuthnHelperCore helper = newHelper();
        assertEquals(102000, call(helper::checkNewVersion).optInt("resultCode"));

        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        connectTo(helper, "http://127.0.0.1:" + port);
        assertEquals(102102, call(helper::checkNewVersion).optInt("resultCode"));
    }

    @Test
    public void checksOnceADay() throws Exception {
        AuthnHelperCore helper = newHelper();
        server().addUser("13900000002", "secret");
        // setConnectUrl's answer made today's check: let it end, then make that check older
        await("lastCheckTime", v -> !v.isEmpty());
        String older = String.valueOf(System.currentTimeMillis() - 2 * 86400000L);
        PrefsStore.putString(app(), "lastCheckTime", older);
        int before = server().count("NV");

        call(l -> helper.getAccessTokenByCondition(APP_ID, APP_KEY, 2, "13900000002", "secret", l));
        await("lastCheckTime", v -> !v.equals(older));
        assertEquals(before + 1, server().count("NV"));

        call(l -> helper.getAccountList(APP_ID, APP_KEY, l));
        Thread.sleep(1000);
        assertEquals(before + 1, server().count("NV"));
    }
}
