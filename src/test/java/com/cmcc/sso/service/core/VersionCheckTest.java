/*
 * Checks checkNewVersion against a reachable server and against a closed port, and checks that one
 * BusinessThread answers each queued request once, even while an earlier one waits on a silent
 * socket. checksOnceADay sets "lastCheckTime" two days back and expects a login to make exactly
 * one more NV request and move the time. A later request on the same day adds no NV. await polls
 * the stored setting, because the check runs after the answer has already been given.
 */
package com.cmcc.sso.service.core;

import static com.cmcc.sso.TestSupport.*;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.cmcc.sso.sdk.auth.AuthnHelperCore;
import com.cmcc.sso.util.PrefsStore;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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
        // The value is read inside the loop condition, so after 500 tries of 20 ms the last value
        // read is returned even when it never passed.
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
        // Opening and closing a socket on port 0 gives a free port that nothing listens on, so the
        // check fails with 102102.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        connectTo(helper, "http://127.0.0.1:" + port);
        assertEquals(102102, call(helper::checkNewVersion).optInt("resultCode"));

        // a second request given to the same business thread waits for the first one's answer
        BusinessThread thread = new BusinessThread();
        thread.start(app());
        List<Bundle> first = new CopyOnWriteArrayList<>();
        List<Bundle> second = new CopyOnWriteArrayList<>();
        Bundle check = new Bundle();
        // Command id 35 is the one both packets carry.
        check.putInt("commandid", 35);
        ServerSocket silent = new ServerSocket(0);
        PrefsStore.putString(app(), "connectUrl", "http://127.0.0.1:" + silent.getLocalPort());
        thread.addPacket(check, first::add);
        // accept blocks until the first packet's request has connected, so the second is added
        // while the first is waiting.
        Socket waiting = silent.accept();
        thread.addPacket(new Bundle(check), second::add);
        Thread.sleep(300);
        // Closing both sockets makes the first request fail, which lets the second run.
        silent.close();
        waiting.close();
        for (int i = 0; i < 500 && first.size() + second.size() < 2; i++) {
            Thread.sleep(20);
        }
        // The extra 300 ms lets any duplicate answer arrive before the counts are checked.
        Thread.sleep(300);
        assertEquals(1, first.size());
        assertEquals(1, second.size());
    }

    @Test
    public void checksOnceADay() throws Exception {
        AuthnHelperCore helper = newHelper();
        server().addUser("13900000002", "secret");
        // setConnectUrl's answer made today's check: let it end, then make that check older
        await("lastCheckTime", v -> !v.isEmpty());
        // Two days in milliseconds: 2 × 86400000.
        String older = String.valueOf(System.currentTimeMillis() - 2 * 86400000L);
        PrefsStore.putString(app(), "lastCheckTime", older);
        int before = server().count("NV");

        // The answer to this login triggers the check, since "lastCheckTime" is older than a day.
        call(l -> helper.getAccessTokenByCondition(APP_ID, APP_KEY, 2, "13900000002", "secret", l));
        await("lastCheckTime", v -> !v.equals(older));
        assertEquals(before + 1, server().count("NV"));

        call(l -> helper.getAccountList(APP_ID, APP_KEY, l));
        // The check time is now today, so a second request in the next second makes no NV request.
        Thread.sleep(1000);
        assertEquals(before + 1, server().count("NV"));
    }
}
