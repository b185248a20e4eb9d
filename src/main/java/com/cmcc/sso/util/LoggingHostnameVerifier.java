package com.cmcc.sso.util;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Logs the names, then accepts exactly what the default hostname verifier accepts. The request
 * argument is not kept.
 */
final class LoggingHostnameVerifier implements HostnameVerifier {
    private final String url;

    public LoggingHostnameVerifier(HttpRequest httpRequest, String url) {
        this.url = url;
    }

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        SsoLogger.logDebug( "---certificate host name: " + hostname);
        SsoLogger.logDebug( "---server url: " + url);
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
