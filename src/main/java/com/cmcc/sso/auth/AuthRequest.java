/*
 * Builds, signs and sends one authentication request, then turns the server's reply into a result
 * Bundle for an AuthCallback. Subclasses fill mParams in buildParams, and execute adds the common
 * fields, joins them into an authorization header, signs it and posts it with device data over
 * HttpRequest. Subclasses send replies on to handleResultMap for plain result codes, or to
 * handleKsResponse, which checks a returned key with verifyKs and stores it through AccountStore.
 * On network failure codes, handleResultCode switches serverUrl between domain and IP hosts, or to
 * another WP endpoint, and calls execute again. The stored SP_USE_IP preference and the two
 * fallback flags carry this state across retries.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.sso.config.ServerConfig;
import com.cmcc.sso.config.SsoEnvironment;
import com.cmcc.sso.util.Base64Util;
import com.cmcc.sso.util.CryptoHelper;
import com.cmcc.sso.util.DeviceInfo;
import com.cmcc.sso.util.HttpRequest;
import com.cmcc.sso.util.PrefsStore;
import com.cmcc.sso.util.ResponseCallback;
import com.cmcc.sso.util.SsoLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One instance covers one exchange, including its retries: serverUrl, callback, mParams and the
 * fallback flags stay set between the repeated execute calls that handleResultCode makes.
 */
public abstract class AuthRequest {
    protected Context context = null;
    private String requestType = null;
    protected String username = null;
    /**
     * Filled by buildParams and then extended by execute; because it is a HashMap, the order of
     * pairs in the authorization header is not fixed.
     */
    protected Map<String, String> mParams = new HashMap<>();
    protected AuthCallback callback = null;
    private String serverUrl = null;
    private String authHeaderName = "Authorization";
    private String authorization = null;
    private String appId = null;
    /**
     * Mark which address family has already been tried; execute sets the one matching the current
     * SP_USE_IP value, and handleResultCode sets the other before retrying, so each family is
     * tried at most once.
     */
    private boolean domainFallbackUsed = false;
    private boolean ipFallbackUsed = false;
    private ResponseCallback responseListener = new AuthResponseListener(this);

    protected abstract void buildParams();

    protected abstract void handleResponse(Map map);

    protected abstract boolean verifyKs(String uname, String nonce, long lifetime, String btid, long sqn, String authHeader, String mac);

    /**
     * Sends to the default auth-request URL under the Authorization header.
     */
    public AuthRequest(Context con, String type, String appId) {
        this.serverUrl = ServerConfig.getAuthRequestUrl(con);
        this.context = con;
        this.requestType = type;
        this.appId = appId;
    }

    /**
     * The given url replaces the default URL read on the line before, and headerName replaces the
     * Authorization header name.
     */
    public AuthRequest(Context con, String type, String url, String headerName, String appId) {
        this.serverUrl = ServerConfig.getAuthRequestUrl(con);
        this.context = con;
        this.requestType = type;
        this.serverUrl = url;
        this.authHeaderName = headerName;
        this.appId = appId;
    }

    /**
     * Parses a header of the form scheme then comma-separated key="value" pairs; for example GBA
     * Nonce="ab",sqn="5" gives {Nonce=ab, sqn=5}. Returns null for an empty header or an empty
     * part after the scheme.
     */
    protected static Map<String, String> parseAuthHeader(String header) {
        Map<String, String> map = null;
        if (!TextUtils.isEmpty(header)) {
            // With no space, indexOf gives -1, so the whole header is parsed as pairs.
            String value = header.substring(header.indexOf(" ") + 1);
            if (!TextUtils.isEmpty(value)) {
                map = new HashMap<>();
                for (String pair : value.split(",")) {
                    if (pair.contains("=")) {
                        int sepIndex = pair.indexOf("=\"");
                        // Pairs whose key is empty or whose value is not quoted are skipped; all
                        // quote marks are removed from the value, and a value containing a comma
                        // is split across pairs.
                        if (sepIndex > 0) {
                            map.put(pair.substring(0, sepIndex), pair.substring(sepIndex + 2).replace("\"", ""));
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * Each field is concatenated with an empty string, so a null device value is sent as the text
     * null; if a put throws, the fields added so far are still returned.
     */
    private JSONObject buildDeviceInfo() {
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("os", "AndroidV" + Build.VERSION.SDK_INT);
            deviceInfo.put("dev_model", Build.MODEL + "");
            deviceInfo.put("cpuid", DeviceInfo.getCpuId() + "");
            deviceInfo.put("imei", DeviceInfo.getImei(this.context) + "");
            deviceInfo.put("dev_mac", DeviceInfo.getMacAddress() + "");
            deviceInfo.put("sim_num", DeviceInfo.getSimNumber(this.context) + "");
            deviceInfo.put("cell_id", DeviceInfo.getCellId(this.context) + "");
            deviceInfo.put("lac", DeviceInfo.getLac(this.context) + "");
            deviceInfo.put("mnc", DeviceInfo.getMnc(this.context) + "");
            deviceInfo.put("wifi_mac", DeviceInfo.getWifiMac(this.context) + "");
            // The SSID is sent Base64-encoded, not as raw text.
            deviceInfo.put("wifi_ssid", Base64Util.encode((DeviceInfo.getWifiSsid(this.context) + "").getBytes()));
            deviceInfo.put("loc_info", DeviceInfo.getLocationInfo(this.context) + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceInfo;
    }

    /**
     * These three types store their key without a username or passid; see the saveKs choice in
     * handleKsResponse.
     */
    private static boolean isKsType(String type) {
        return "GBA".equals(type) || "HS".equals(type) || "WP".equals(type);
    }

    // On a network failure, retries once over the other address (port, IP or domain) before reporting.
    protected final void handleResultCode(int resultCode) {
        // Only these failure codes start a retry; 102221 is also what execute reports when a WP
        // request would go to the IP host, and 102222 is what the reply handlers report when
        // resultCode is missing.
        if (resultCode == 102102 || resultCode == 102221 || resultCode == 102222) {
            SsoLogger.logWarn("access " + this.serverUrl + " failed, 102102");
            // A WP request first drops to the alternate-port URL returned by ServerConfig after
            // disableCaixun, before any IP or domain switch.
            if (this.requestType.equals("WP") && !this.serverUrl.contains(":8080")) {
                SsoLogger.logWarn("partner wp request failed, trying to use 8080");
                ServerConfig.disableCaixun(this.context);
                this.serverUrl = ServerConfig.getAuthRequestUrl(this.context);
                execute(this.callback);
                return;
            }
            boolean useIp = PrefsStore.getBoolean(this.context, "SP_USE_IP", false);
            // Trace starting with SP_USE_IP false: execute marks the domain as tried, so the first
            // failure switches to IP, stores true and retries; that execute marks IP as tried, so
            // the second failure finds both flags set and falls through to report the code.
            if (!useIp && !this.ipFallbackUsed && !this.requestType.equals("WP")) {
                SsoLogger.logDebug("trying to use ip address");
                this.ipFallbackUsed = true;
                PrefsStore.putBoolean(this.context, "SP_USE_IP", true);
                this.serverUrl = this.serverUrl.replace("wap.auth-gateway.example", "203.0.113.10");
                execute(this.callback);
                return;
            }
            // The reverse case, starting on IP: one retry on the domain host, with SP_USE_IP set
            // back to false.
            if (useIp && !this.domainFallbackUsed) {
                SsoLogger.logDebug("trying to use domain address");
                this.domainFallbackUsed = true;
                PrefsStore.putBoolean(this.context, "SP_USE_IP", false);
                this.serverUrl = this.serverUrl.replace("203.0.113.10", "wap.auth-gateway.example");
                execute(this.callback);
                return;
            }
            // After both families have failed, the preference goes back to the domain so the next
            // request starts there.
            if (this.domainFallbackUsed && this.ipFallbackUsed) {
                SsoLogger.logDebug("reset to domain address");
                PrefsStore.putBoolean(this.context, "SP_USE_IP", false);
            }
        }
        // Reached when no retry was started; the caller gets only the resultCode.
        if (this.callback != null) {
            Bundle data = new Bundle();
            data.putInt("resultCode", resultCode);
            this.callback.onResult(data);
        }
    }

    protected final void notifyCallback(Bundle data) {
        if (this.callback != null) {
            this.callback.onResult(data);
        }
    }

    /**
     * Fails with 102101 through handleResultCode when no network is available. Otherwise it builds
     * the header, picks the endpoint and sends; the reply reaches the subclass asynchronously
     * through responseListener.
     */
    public void execute(AuthCallback listener) {
        this.callback = listener;
        if (DeviceInfo.isNetworkAvailable(this.context)) {
            // Records the family in use on this attempt, so that handleResultCode does not retry
            // on the same family.
            if (!PrefsStore.getBoolean(this.context, "SP_USE_IP", false)) {
                this.domainFallbackUsed = true;
            } else {
                this.ipFallbackUsed = true;
            }
            buildParams();
            // buildParams must put at least one entry, which also ensures the trailing-comma trim
            // below has a comma to remove.
            if (this.requestType == null || this.mParams == null || this.mParams.isEmpty()) {
                throw new RuntimeException("requestType or mParams must not be null or empty");
            }
            StringBuilder buffer = new StringBuilder();
            // NV requests carry bare pairs with no scheme prefix; every other type starts the
            // header with its type, for example CP msisdn="…",appid="…".
            if (!this.requestType.equals("NV")) {
                buffer.append(this.requestType + " ");
            }
            String btid = null;
            // A subclass may set its own appid; the constructor's appId is used only when it has
            // not.
            if (!this.mParams.containsKey("appid")) {
                this.mParams.put("appid", this.appId);
            }
            if (this.requestType.equals("WP") || this.requestType.equals("HS") || this.requestType.equals("UP") || this.requestType.equals("DUP") || this.requestType.equals("GBA") || this.requestType.equals("QAP") || this.requestType.equals("UPD_KS")) {
                this.mParams.put("sipPwdEncFlag", "1");
            }
            if (this.requestType.equals("WP")) {
                this.mParams.put("httpsFlag", "1");
            }
            // Key-type requests look up the stored BTID without a username, and UP/DUP look it up
            // with the current username; other types send no btid.
            if ("HS".equals(this.requestType) || "WP".equals(this.requestType) || "GBA".equals(this.requestType)) {
                btid = AccountStore.getBtid(this.context, null, null);
            } else if ("UP".equals(this.requestType) || "DUP".equals(this.requestType)) {
                btid = AccountStore.getBtid(this.context, this.username, null);
            }
            if (btid != null) {
                this.mParams.put("btid", btid);
            }
            this.mParams.put("apptype", "3");
            this.mParams.put("Phone_ID", DeviceInfo.getPhoneId(this.context));
            this.mParams.put("clientversion", "1.0");
            this.mParams.put("sdkversion", SsoEnvironment.userAgent);
            for (Map.Entry<String, String> entry : this.mParams.entrySet()) {
                buffer.append(entry.getKey()).append("=").append("\"").append(entry.getValue()).append("\"").append(",");
            }
            // Drops the final comma added by the loop above.
            this.authorization = buffer.substring(0, buffer.length() - 1);
            // The signature covers the exact header string, so nothing may change the
            // authorization after this point.
            String signature = CryptoHelper.getInstance(this.context).sign(this.authorization.getBytes());
            if ("WP".equals(this.requestType)) {
                // When this setting is on, a WP request to the domain host is redirected to a
                // fixed forwarding endpoint, while one to the IP host is not sent; it is reported
                // as 102221, which makes handleResultCode try the alternate-port URL.
                if (ServerConfig.isUseCaixun(this.context)) {
                    if (this.serverUrl.contains("wap.auth-gateway.example")) {
                        this.serverUrl = "http://www.sso-gateway.example/openapi/NorthForwardServlet";
                    } else if (this.serverUrl.contains("203.0.113.10")) {
                        SsoLogger.logInfo("stoping trying ip request for WP...");
                        handleResultCode(102221);
                        return;
                    }
                }
            }
            Map<String, String> requestHeaders = new HashMap<>();
            String rcData;
            // Device data goes only with these types; all others send an empty rcData header.
            if (this.requestType.equals("WP") || this.requestType.equals("HS") || this.requestType.equals("UP") || this.requestType.equals("DUP") || this.requestType.equals("GBA") || this.requestType.equals("UPD_KS")) {
                rcData = buildDeviceInfo().toString();
            } else {
                rcData = "";
            }
            requestHeaders.put(this.authHeaderName, this.authorization);
            requestHeaders.put("signature", signature);
            requestHeaders.put("rcData", rcData);
            SsoLogger.logInfo(this.authHeaderName + " : [hidden]");
            SsoLogger.logInfo("signature : " + signature);
            HttpRequest request = new HttpRequest(this.serverUrl, requestHeaders, this.responseListener);
            // WP goes over HTTPS; every other type uses the plain send.
            if (this.requestType.equals("WP")) {
                request.sendHttps();
            } else {
                request.send();
            }
            return;
        }
        handleResultCode(102101);
    }

    /**
     * Used in place of verifyKs for UPD_KS replies; this default returns false, so UPD_KS fails
     * with 103117 unless a subclass overrides it.
     */
    protected boolean verifyKsExt(String passid, String nonce, long lifetime, String btid, long sqn, String auth, String mac, String authType) {
        return false;
    }

    /**
     * For replies that carry only a status: a missing resultCode becomes 102222, and 103203 is
     * reported as 103108.
     */
    protected final void handleResultMap(Map result) {
        if (!result.containsKey("resultCode")) {
            handleResultCode(102222);
            return;
        }
        // resultCode must be a numeric string; other values make parseInt throw.
        int resultCode = Integer.parseInt((String) result.get("resultCode"));
        SsoLogger.logInfo("resultCode=" + resultCode);
        if (103203 == resultCode) {
            handleResultCode(103108);
        } else {
            handleResultCode(resultCode);
        }
    }

    /**
     * For replies that issue a key. On 103000 it needs a non-empty mac, reads the WWW-Authenticate
     * pairs, checks them with verifyKs or verifyKsExt, and stores the account and key before
     * calling back; any failed check gives 103117.
     */
    protected final void handleKsResponse(Map result) {
        if (!result.containsKey("resultCode")) {
            handleResultCode(102222);
            return;
        }
        int resultCode = Integer.parseInt((String) result.get("resultCode"));
        SsoLogger.logInfo("resultCode=" + resultCode);
        if (103000 == resultCode) {
            String mac = (String) result.get("mac");
            if (TextUtils.isEmpty(mac)) {
                SsoLogger.logInfo("ks http response no mac info.");
                handleResultCode(103117);
                return;
            }
            String auth = (String) result.get("WWW-Authenticate");
            String authType = null;
            if (!TextUtils.isEmpty(auth)) {
                // The auth type is the scheme word before the first space, for example GBA from
                // GBA Nonce="…".
                authType = auth.substring(0, auth.indexOf(" "));
            }
            String btid = null;
            String nonce = null;
            String passid = null;
            String msisdn = null;
            String email = null;
            String password = null;
            long lifetime = 0;
            long sqn = 0;
            Map<String, String> authParams = parseAuthHeader(auth);
            for (String name : authParams.keySet()) {
                String value = authParams.get(name);
                SsoLogger.logInfo("name :" + name);
                if ("Nonce".equals(name)) {
                    nonce = value;
                } else if ("BTID".equals(name)) {
                    btid = value;
                } else if ("lifetime".equals(name)) {
                    lifetime = Long.parseLong(value);
                } else if ("expiretime".equals(name)) {
                    // expiretime is not used
                } else if ("sqn".equals(name)) {
                    sqn = Long.parseLong(value);
                } else if ("username".equals(name)) {
                    this.username = value;
                } else if ("spassword".equals(name)) {
                    // If decryption gives an empty result, the raw spassword value is passed on
                    // unchanged.
                    if (!TextUtils.isEmpty(value)) {
                        password = CryptoHelper.getInstance(this.context).decrypt(value);
                        if (TextUtils.isEmpty(password)) {
                            SsoLogger.logErrorMessage("decrypt sip password failed");
                            password = value;
                        }
                    }
                } else if ("passid".equals(name)) {
                    passid = value;
                } else if ("msisdn".equals(name)) {
                    msisdn = value;
                } else if ("email".equals(name)) {
                    email = value;
                }
            }
            // For WP these three fields arrive encrypted and are decrypted before they are stored
            // or reported.
            if (this.requestType.equals("WP")) {
                if (!TextUtils.isEmpty(this.username)) {
                    this.username = CryptoHelper.getInstance(this.context).decrypt(this.username);
                }
                if (!TextUtils.isEmpty(msisdn)) {
                    msisdn = CryptoHelper.getInstance(this.context).decrypt(msisdn);
                }
                if (!TextUtils.isEmpty(email)) {
                    email = CryptoHelper.getInstance(this.context).decrypt(email);
                }
            }
            if ("UPD_KS".equals(this.requestType)) {
                if (!verifyKsExt(passid, nonce, lifetime, btid, sqn, auth, mac, authType)) {
                    handleResultCode(103117);
                    return;
                }
            } else if (verifyKs(passid, nonce, lifetime, btid, sqn, auth, mac)) {
                verifyKs(this.username, nonce, lifetime, btid, sqn, auth, mac);
            } else {
                handleResultCode(103117);
                return;
            }
            // Stored only after verification has succeeded, so a reply that fails the check
            // changes nothing in AccountStore.
            AccountStore.saveAccountInfo(this.context, passid, msisdn, email);
            // A UPD_KS reply is stored like a key-type request when its own auth scheme is GBA, HS
            // or WP; otherwise the key is stored under username and passid.
            if (isKsType(this.requestType) || ("UPD_KS".equals(this.requestType) && isKsType(authType))) {
                AccountStore.saveKs(this.context, null, null, btid, sqn);
            } else {
                AccountStore.saveKs(this.context, this.username, passid, btid, sqn);
            }
            SsoLogger.logInfo("make ks successfully, sqn = " + sqn);
            SsoLogger.logInfo("resultCode = " + resultCode + ", uname = " + this.username + ", passid = " + passid + ", sqn = " + sqn);
            // Storage still happens when there is no callback; only the report is skipped.
            if (this.callback == null) {
                return;
            }
            Bundle data = new Bundle();
            data.putInt("resultCode", resultCode);
            data.putString("username", this.username);
            data.putLong("sqn", sqn);
            data.putString("passid", passid);
            data.putString("password", password);
            data.putString("msisdn", msisdn);
            data.putString("email", email);
            data.putString("authntype", authType);
            this.callback.onResult(data);
        } else if ("UPD_KS".equals(this.requestType)) {
            // A failed UPD_KS removes the user's stored key unless the code is 103200.
            if (103200 != resultCode) {
                AccountStore.removeKey(this.context, AccountStore.getUserKeyId(this.context, this.username));
            }
            if (103203 == resultCode) {
                handleResultCode(103108);
            } else {
                handleResultCode(resultCode);
            }
        } else if (103203 == resultCode) {
            handleResultCode(103108);
        } else {
            handleResultCode(resultCode);
        }
    }
}
