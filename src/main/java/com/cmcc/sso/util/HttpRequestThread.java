/*
 * Runs one plain HTTP GET for an HttpRequest on its own thread and reports through the request's
 * notifyResult. The opened connection is stored on the request, and the request's headers are
 * applied to it. On status 200 the response headers are gathered into a map and passed with true.
 * Any other status has its headers logged and is reported as false. Exceptions are printed and end
 * the attempt.
 */
package com.cmcc.sso.util;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

final class HttpRequestThread extends Thread {
    private HttpRequest request = null;

    HttpRequestThread(HttpRequest r) {
        this.request = r;
    }

    @Override
    public final void run() {
        try {
            SsoLogger.logErrorMessage("http reqeust, url: " + this.request.url);
            URL url = new URL(this.request.url);
            this.request.connection = (HttpURLConnection) url.openConnection();
            // Both timeouts are in milliseconds: 15 s to connect and 19 s to wait for data.
            this.request.connection.setConnectTimeout(15000);
            this.request.connection.setReadTimeout(19000);
            this.request.connection.setDoOutput(false);
            this.request.connection.setRequestMethod("GET");
            // The header names are copied into an array before prepareRequest runs. Only keys
            // present at this point are sent, but their values are read afterwards.
            Object[] keys = this.request.headers.keySet().toArray();
            this.request.prepareRequest();
            for (Object key : keys) {
                this.request.connection.setRequestProperty(key.toString(), this.request.headers.get(key));
            }
            int respCode = this.request.connection.getResponseCode();
            if (respCode == 200) {
                Map<String, String> headers = new HashMap<>();
                int i = 0;
                while (true) {
                    // Walks the headers by index until getHeaderField returns null or empty past
                    // the last one. HashMap accepts a null key, such as one returned for an
                    // index-0 status line.
                    String headerValue = this.request.connection.getHeaderField(i);
                    if (TextUtils.isEmpty(headerValue)) {
                        break;
                    }
                    headers.put(this.request.connection.getHeaderFieldKey(i), headerValue);
                    SsoLogger.logDebug("[KEY]" + this.request.connection.getHeaderFieldKey(i) + "：" + headerValue);
                    i++;
                }
                this.request.notifyResult(true, headers);
            } else {
                SsoLogger.logErrorMessage("http response code is not 200 ---" + respCode);
                int i = 0;
                while (true) {
                    String headerValue = this.request.connection.getHeaderField(i);
                    if (TextUtils.isEmpty(headerValue)) {
                        this.request.notifyResult(false, null);
                        break;
                    } else {
                        SsoLogger.logDebug("[KEY]" + this.request.connection.getHeaderFieldKey(i) + "：" + headerValue);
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
