package com.cmcc.sso;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.cmcc.sso.sdk.auth.AuthnHelperCore;
import com.cmcc.sso.sdk.auth.TokenListener;
import com.cmcc.sso.service.core.BusinessThread;
import com.cmcc.sso.util.PrefsStore;
import com.cmcc.sso.util.SignDigest;

import gateway.SignInServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/**
 * The phone (Robolectric), the sign-in stand-in and the app registered with it, as the tests use them.
 */
public final class TestSupport {
    public static final String APP_ID = "app-0001-normal";
    public static final String APP_KEY = "0123456789abcdef-normal";
    public static final String SOURCE_ID = "source-0001";
    public static final String SIP_APP_ID = "app-0002-sip";
    public static final String SIP_APP_KEY = "fedcba9876543210-sip";
    public static final String SIP_SOURCE_ID = "source-0002";
    public static final String MOBILE = "13800000001";
    /**
     * This number is passed to setConnectUrl alongside the server address.
     */
    public static final String SMS_NUMBER = "10658888";
    public static final String OPERATOR_IMSI = "460001234567890";
    /**
     * These bytes become the app's signature, and their SHA-1 digest is what both registrations
     * record, so the app check matches until a test replaces the signature.
     */
    public static final byte[] APP_CERT = "test app signing certificate".getBytes();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SignInServer server() {
        return SignInServer.get();
    }

    public static AuthnHelperCore newHelper() {
        SignInServer server = server();
        // The reset comes first, so request counts and registrations from earlier tests never
        // carry over.
        server.reset();
        String digest = SignDigest.digest(APP_CERT);
        server.registerApp(APP_ID, APP_KEY, app().getPackageName(), digest, SOURCE_ID, "1");
        server.registerApp(SIP_APP_ID, SIP_APP_KEY, app().getPackageName(), digest, SIP_SOURCE_ID, "2");
        server.setMobileNumber(MOBILE);
        PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        info.signatures = new Signature[] {new Signature(APP_CERT)};
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // By default no GBA proxy can be bound; tests that want one call gbaProxy afterwards.
        gbaProxy(null);
        // A single SIM carrying OPERATOR_IMSI.
        sims(OPERATOR_IMSI);
        mobileData();
        AuthnHelperCore helper = new AuthnHelperCore();
        helper.init(app());
        connectTo(helper, "http://127.0.0.1:8080");
        return helper;
    }

    /** setConnectUrl, then waits until the queue has taken it: requests run in no fixed order until then. */
    public static void connectTo(AuthnHelperCore helper, String url) {
        helper.setConnectUrl(url, SMS_NUMBER);
        try {
            // The loop polls every 10 ms for at most 3000 rounds, about 30 s, and stops once the
            // stored "connectUrl" equals url. If it never matches, it returns without failing.
            for (int i = 0; i < 3000 && !url.equals(PrefsStore.getString(app(), "connectUrl", null)); i++) {
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the request and waits, idling the main looper, for its one answer. */
    public static JSONObject call(Consumer<TokenListener> request) {
        BlockingQueue<JSONObject> answers = new LinkedBlockingQueue<>();
        // Each answer the listener receives is added to a queue, and the first one taken ends the
        // wait.
        request.accept(answers::add);
        long end = System.currentTimeMillis() + 30000;
        try {
            while (System.currentTimeMillis() < end) {
                // Idling runs anything posted to the main looper, which listener callbacks may
                // need before they fire.
                shadowOf(Looper.getMainLooper()).idle();
                JSONObject answer = answers.poll(50, TimeUnit.MILLISECONDS);
                if (answer != null) {
                    return answer;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // fail throws, so the null return is never reached.
        fail("no answer within 30 s");
        return null;
    }

    public static void mobileData() {
        network(ConnectivityManager.TYPE_MOBILE);
    }

    public static void wifi() {
        network(ConnectivityManager.TYPE_WIFI);
    }

    public static void noNetwork() {
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    private static void network(int type) {
        // A connected and available network of the given type, which DeviceInfo reports as 3 for
        // mobile and 1 for Wi-Fi.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** 0, 1 or 2 SIMs; SIM n has subscription id n and slot n-1, SIM 1 carries data. */
    public static void sims(String... imsis) {
        TelephonyManager tm = app().getSystemService(TelephonyManager.class);
        SubscriptionInfo[] infos = new SubscriptionInfo[imsis.length];
        for (int i = 0; i < imsis.length; i++) {
            // Each SIM gets its own TelephonyManager bound to subscription id i + 1, which is what
            // createForSubscriptionId(i + 1) then returns.
            TelephonyManager perSim = Shadow.newInstance(TelephonyManager.class,
                    new Class<?>[] {Context.class, int.class}, new Object[] {app(), i + 1});
            shadowOf(perSim).setSubscriberId(imsis[i]);
            shadowOf(perSim).setSimState(TelephonyManager.SIM_STATE_READY);
            shadowOf(tm).setTelephonyManagerForSubscriptionId(i + 1, perSim);
            // Slot i and id i + 1, so sims("a", "b") makes DeviceInfo.getImsi return "a,b" by slot
            // order.
            infos[i] = SubscriptionInfoBuilder.newBuilder().setId(i + 1).setSimSlotIndex(i).buildSubscriptionInfo();
        }
        shadowOf(app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(infos);
        // With no SIM, the default data subscription becomes invalid.
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(imsis.length > 0 ? 1 : SubscriptionManager.INVALID_SUBSCRIPTION_ID);
        // The default manager reports the first SIM's id, so one SIM gives that id from getImsi
        // and no SIM gives null.
        shadowOf(tm).setSubscriberId(imsis.length > 0 ? imsis[0] : null);
        shadowOf(tm).setSimState(imsis.length > 0 ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT);
    }

    public static void denyPhoneState() {
        // The app-level permission is denied too, for code that checks permissions instead of
        // calling telephony.
        shadowOf(app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // Robolectric's telephony shadows throw by their own flags, not by the app's permissions
        shadowOf(app().getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        shadowOf(app().getSystemService(SubscriptionManager.class)).setReadPhoneStatePermission(false);
    }

    /** The phone's GBA proxy app: its service, or none (null). */
    public static void gbaProxy(IBinder service) {
        if (service == null) {
            // Binding any intent with the proxy action now fails, which stands for a phone without
            // the proxy app.
            shadowOf(app()).declareActionUnbindable("com.cmcc.proxy.action.GBAService");
        } else {
            // The action is removed from the unbindable set, or an earlier gbaProxy(null) would
            // keep every bind failing.
            shadowOf(ShadowInstrumentation.getInstrumentation()).getUnbindableActions().remove("com.cmcc.proxy.action.GBAService");
            // The bind only reaches the service when the SDK's intent carries this action and
            // package.
            Intent intent = new Intent("com.cmcc.proxy.action.GBAService").setPackage("com.cmcc.proxy");
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName("com.cmcc.proxy", "gbaproxy.GbaProxyService"), service);
        }
    }

    public static Context context() {
        return app();
    }

    /** Hands the request to a business thread of its own, as AuthnHelperCore does; its answer, or null after 10 s. */
    public static Bundle dispatch(Bundle request) throws InterruptedException {
        BusinessThread thread = new BusinessThread();
        thread.start(app());
        BlockingQueue<Bundle> answers = new LinkedBlockingQueue<>();
        // The callback puts the answer Bundle in the queue, and poll returns null if nothing
        // arrives within 10 s.
        thread.addPacket(request, answers::add);
        return answers.poll(10, TimeUnit.SECONDS);
    }
}
