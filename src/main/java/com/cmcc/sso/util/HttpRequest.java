package com.cmcc.sso.util;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Timer;

import javax.net.ssl.HttpsURLConnection;

/**
 * One GET to the sign-in server on its own thread, with a timeout. The callback receives the reply's
 * headers, or null when the request failed or timed out; only the first result counts.
 */
public final class HttpRequest {
    private static final long TIMEOUT = 20000;
    String url;
    Map<String, String> headers;
    HttpURLConnection connection = null;
    HttpsURLConnection httpsConnection = null;
    private final ResponseCallback callback;
    private final Timer timer = new Timer(true);
    private boolean finished = false;

    public HttpRequest(String url, Map<String, String> headers, ResponseCallback callback) {
        this.url = url;
        this.headers = headers;
        this.callback = callback;
    }

    /** Arms the timeout just before the request goes out. */
    void prepareRequest() {
        this.timer.schedule(new TimeoutTask(this), TIMEOUT);
    }

    void notifyResult(boolean ok, Map headers) {
        synchronized (this) {
            if (this.finished) {
                return;
            }
            this.finished = true;
        }
        this.timer.cancel();
        if (this.callback != null) {
            this.callback.onResponse(ok ? headers : null);
        }
    }

    public void send() {
        new HttpRequestThread(this).start();
    }

    public void sendHttps() {
        new HttpsRequestThread(this).start();
    }
}
