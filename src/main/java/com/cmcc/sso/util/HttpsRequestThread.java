/*
 * Runs one GET over HTTPS for an HttpRequest on its own thread, after rewriting its URL with
 * ServerConfig.toHttps. The connection trusts only the certificate loaded from the bundled ca.crt
 * asset. A LoggingHostnameVerifier logs the host name and then defers to the platform's default
 * check. Headers, timeouts and result reporting follow the same path as the plain HTTP thread:
 * status 200 passes the collected response headers with true, and other statuses are logged and
 * reported as false. Exceptions are printed.
 */
package com.cmcc.sso.util;

import android.text.TextUtils;

import com.cmcc.sso.assets.AssetLoader;
import com.cmcc.sso.config.ServerConfig;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

final class HttpsRequestThread extends Thread {
    private HttpRequest request = null;

    HttpsRequestThread(HttpRequest r) {
        this.request = r;
    }

    @Override
    public final void run() {
        try {
            this.request.url = ServerConfig.toHttps(this.request.url);
            SsoLogger.logErrorMessage("https reqeust, url: " + this.request.url);
            URL url = new URL(this.request.url);
            this.request.httpsConnection = (HttpsURLConnection) url.openConnection();
            // The CA is parsed as X.509 from the asset stream. The stream is closed in the finally
            // block even when parsing throws.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = new BufferedInputStream(AssetLoader.open("ca.crt"));
            Certificate ca = null;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty in-memory store, which must happen before
            // setCertificateEntry can add the CA.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);
            // A trust manager built from this one-entry store only accepts server chains that lead
            // to that CA, so certificates from the system store are not trusted here.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext context = SSLContext.getInstance("SSL");
            // A null key manager means no client certificate is offered, and a null random source
            // leaves the default in place.
            context.init(null, tmf.getTrustManagers(), null);
            this.request.httpsConnection.setSSLSocketFactory(context.getSocketFactory());
            // The verifier receives the URL after the https rewrite, so its log shows the address
            // actually requested.
            this.request.httpsConnection.setHostnameVerifier(new LoggingHostnameVerifier(this.request, this.request.url));
            this.request.httpsConnection.setConnectTimeout(15000);
            this.request.httpsConnection.setReadTimeout(19000);
            this.request.httpsConnection.setDoOutput(false);
            this.request.httpsConnection.setRequestMethod("GET");
            // Header names are copied before prepareRequest, so keys it adds later are not sent.
            Object[] keys = this.request.headers.keySet().toArray();
            this.request.prepareRequest();
            for (Object key : keys) {
                this.request.httpsConnection.setRequestProperty(key.toString(), this.request.headers.get(key));
            }
            int respCode = this.request.httpsConnection.getResponseCode();
            if (respCode == 200) {
                Map<String, String> headers = new HashMap<>();
                int i = 0;
                while (true) {
                    // Header collection stops at the first index whose value is null or empty.
                    String headerValue = this.request.httpsConnection.getHeaderField(i);
                    if (TextUtils.isEmpty(headerValue)) {
                        break;
                    }
                    headers.put(this.request.httpsConnection.getHeaderFieldKey(i), headerValue);
                    SsoLogger.logDebug("[KEY]" + this.request.httpsConnection.getHeaderFieldKey(i) + "：" + headerValue);
                    i++;
                }
                this.request.notifyResult(true, headers);
            } else {
                SsoLogger.logErrorMessage("http response code is not 200 ---" + respCode);
                int i = 0;
                while (true) {
                    String headerValue = this.request.httpsConnection.getHeaderField(i);
                    if (TextUtils.isEmpty(headerValue)) {
                        this.request.notifyResult(false, null);
                        break;
                    } else {
                        SsoLogger.logDebug("[KEY]" + this.request.httpsConnection.getHeaderFieldKey(i) + "：" + headerValue);
                        i++;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.request.notifyResult(false, null);
    }
}
