/*
 * Checks how AccountStore picks a login channel from network, GBA proxy, SIM and phone-state
 * permission, and how it stores users, keys and sequence numbers. The second test saves two
 * implicit users, a manual one and two keys, then follows them through clearCache and removeUser.
 * Both tests share the Robolectric application context, so AccountStore's stored settings carry
 * from one step to the next within a test.
 */
package com.cmcc.sso.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Binder;

import com.cmcc.sso.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountStoreTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void loginChannelFollowsNetworkGbaAndSim() {
        // Reading the SIM needs READ_PHONE_STATE; the final step of the test revokes it again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TestSupport.sims("460001111111111");
        TestSupport.noNetwork();
        assertEquals("disabled", AccountStore.getLoginChannel(ctx));
        TestSupport.mobileData();
        // Registering a GBA proxy binder on mobile data makes "gba" win over "wap".
        TestSupport.gbaProxy(new Binder());
        assertEquals("gba", AccountStore.getLoginChannel(ctx));
        AccountStore.resetLoginChannel();
        // The proxy is still registered, yet after resetLoginChannel the same mobile-data setup
        // answers "wap".
        assertEquals("wap", AccountStore.getLoginChannel(ctx));
        TestSupport.wifi();
        assertEquals("datasms", AccountStore.getLoginChannel(ctx));
        TestSupport.denyPhoneState();
        // Without phone-state permission the SIM can't be read, so only the manual channel is
        // left; the value is spelled "mannal".
        assertEquals("mannal", AccountStore.getLoginChannel(ctx));
        AccountStore.finishRequest(ctx);
        // finishRequest brings "gba" back even on Wi-Fi with the permission denied, so the GBA
        // choice outranks network and SIM.
        assertEquals("gba", AccountStore.getLoginChannel(ctx));
    }

    @Test
    public void implicitUsersShareTheDeviceKeyAndGoWithClearCache() {
        AccountStore.saveUser(ctx, "13800000001", "p1", "wap", 1, "13800000001", null);
        AccountStore.saveUser(ctx, "13800000002", "p2", "datasms", 2, null, null);
        AccountStore.saveUser(ctx, "alice", "p3", "mannal", 0, null, null);
        // A key saved with null username and password is the device key that the implicit users
        // share.
        AccountStore.saveKs(ctx, null, null, "device-bt", 1);
        AccountStore.saveKs(ctx, "alice", "p3", "alice-bt", 1);
        AccountStore.saveSqn(ctx, "13800000002", 5);
        // The sequence number saved for one implicit user is read back for the other, since both
        // use the device key; alice's own key keeps 1.
        assertEquals(5, AccountStore.getSqn(ctx, "13800000001"));
        assertEquals(1, AccountStore.getSqn(ctx, "alice"));
        assertEquals("alice-bt", AccountStore.getBtid(ctx, "alice", null));
        assertEquals("device-bt", AccountStore.getBtid(ctx, null, AccountStore.getUserKeyId(ctx, "13800000002")));

        AccountStore.setLastUser(ctx, "alice");
        AccountStore.setLastUser(ctx, "13800000001");
        // alice was set first, but getLastManualUser skips the implicit last user and still
        // answers alice.
        assertEquals("alice", AccountStore.getLastManualUser(ctx).optString("username"));

        // clearCache drops the implicit users, the last user and the device key, but keeps alice
        // and her own key.
        AccountStore.clearCache(ctx);
        assertNull(AccountStore.getUser(ctx, "13800000001"));
        assertNull(AccountStore.getLastUser(ctx));
        assertNull(AccountStore.getBtid(ctx, null, null));
        assertNotNull(AccountStore.getUser(ctx, "alice"));
        assertEquals("alice-bt", AccountStore.getBtid(ctx, "alice", null));

        // The argument is "p3", the value saved for alice in the third position, not her username.
        AccountStore.removeUser(ctx, "p3");
        assertEquals("[]", AccountStore.getUserList(ctx));
        assertNull(AccountStore.getLastManualUser(ctx));
    }
}
