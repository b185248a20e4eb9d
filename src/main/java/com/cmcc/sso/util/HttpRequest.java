package com.cmcc.sso.util;

import java.net.HttpURLConnection;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public final class HttpRequest {
    String url;
    Map headers;
    HttpURLConnection connection = null;
    HttpsURLConnection httpsConnection = null;

    public HttpRequest(String url, Map<String, String> headers, ResponseCallback callback) { throw new UnsupportedOperationException("TODO"); }
    void prepareRequest() { throw new UnsupportedOperationException("TODO"); }
    void notifyResult(boolean ok, Map headers) { throw new UnsupportedOperationException("TODO"); }
    public void send() { throw new UnsupportedOperationException("TODO"); }
    public void sendHttps() { throw new UnsupportedOperationException("TODO"); }
}
