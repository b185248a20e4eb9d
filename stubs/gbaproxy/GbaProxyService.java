package gbaproxy;

import android.os.IBinder;
import android.os.RemoteException;

import com.cmcc.proxy.GbaRemoteCallback;
import com.cmcc.proxy.GbaServiceStub;
import com.cmcc.sso.util.Digest;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Stand-in for the phone's GBA proxy app: the service it offers for the action com.cmcc.proxy.action.GBAService.
 * It hands out a random challenge and, for the right answer to it, a fresh random Ks_NAF and B-TID.
 */
public final class GbaProxyService extends GbaServiceStub {
    private static final SecureRandom RANDOM = new SecureRandom();
    private volatile int initResult = 31;
    private volatile String challenge;

    /** The code GBAInitialize answers (31 = success, e.g. 95 = init error). */
    public void setInitResult(int code) {
        initResult = code;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public void GBAInitialize(boolean force, GbaRemoteCallback callback) throws RemoteException {
        callback.onRemoteEvent(1, initResult, null);
    }

    @Override
    public void requestKs_NAF(String nafId, byte[] certData, GbaRemoteCallback callback) throws RemoteException {
        challenge = random();
        callback.onRemoteEvent(2, 31, Base64.getEncoder().encode(challenge.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public void respondChall(String answer, GbaRemoteCallback callback) throws RemoteException {
        String expected = challenge == null ? null : Digest.hash(challenge + "CHALLENGE_SALT_PLACEHOLDER");
        challenge = null;
        if (expected != null && expected.equals(answer)) {
            callback.onRemoteEvent(3, 31, (random() + "," + random() + "@bsf").getBytes(StandardCharsets.UTF_8));
        } else {
            callback.onRemoteEvent(3, 111, null);
        }
    }

    private static String random() {
        return new BigInteger(128, RANDOM).toString(16);
    }
}
