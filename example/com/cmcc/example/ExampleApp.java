package com.cmcc.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import com.cmcc.sso.TestSupport;
import com.cmcc.sso.sdk.auth.AuthnHelperCore;
import com.cmcc.sso.sdk.auth.TokenListener;
import com.cmcc.sso.util.SignDigest;

import gateway.SignInServer;

import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: an app's part, run under Robolectric as the phone against the sign-in stand-in
 * (`mvn -B -Pexample test`). It registers an account with an SMS code, signs in with its password and
 * lists the phone's accounts, printing each answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    private static final String APP_ID = "example-app-01";
    private static final String APP_KEY = "example-app-key-0123456789";
    private static final byte[] SIGNING_CERT = "example app signing certificate".getBytes();
    private static final String NUMBER = "13912345678";
    private static final String PASSWORD = "Example#2026";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app as it is signed on the phone, and as it is registered with the sign-in server.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(SIGNING_CERT)};
        SignInServer server = SignInServer.get();
        server.registerApp(APP_ID, APP_KEY, app.getPackageName(), SignDigest.digest(SIGNING_CERT), "example-source", "1");

        AuthnHelperCore sso = new AuthnHelperCore();
        sso.init(app);
        // setConnectUrl has no answer: the harness waits until the SDK has taken the address.
        TestSupport.connectTo(sso, "http://127.0.0.1:8080");

        print("getSmsCode", l -> sso.getSmsCode(APP_ID, APP_KEY, NUMBER, "1", l));
        String smsCode = server.smsCode(NUMBER); // the code the user reads in the SMS
        print("registerUser", l -> sso.registerUser(APP_ID, APP_KEY, NUMBER, PASSWORD, smsCode, l));
        JSONObject login = print("getAccessTokenByCondition",
                l -> sso.getAccessTokenByCondition(APP_ID, APP_KEY, 2, NUMBER, PASSWORD, l));
        print("getAccountList", l -> sso.getAccountList(APP_ID, APP_KEY, l));
        if (login.optInt("resultCode") != 102000 || login.optString("token").isEmpty()) {
            throw new AssertionError("the login did not answer a token");
        }
    }

    /** Makes one call and prints the JSON its listener receives. */
    private static JSONObject print(String name, Consumer<TokenListener> call) {
        JSONObject answer = TestSupport.call(call);
        System.out.println(name + " -> " + answer);
        return answer;
    }
}
