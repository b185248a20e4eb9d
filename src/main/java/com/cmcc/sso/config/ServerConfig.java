/*
 * Picks the server base address and SMS number for the fixed build type and builds each client
 * endpoint from it. Every getter first runs refreshServerUrls, which rewrites the shared static
 * fields from preferences, so each result reflects the preferences at the time of the call.
 */
package com.cmcc.sso.config;

import android.content.Context;
import android.text.TextUtils;

import com.cmcc.sso.util.DateUtils;
import com.cmcc.sso.util.PrefsStore;
import com.cmcc.sso.util.SsoLogger;

/**
 * server config including URL,IP,proxy of sdk
 */
public final class ServerConfig {

	/**
	 * server host of sdk
	 */
	private static String serverBaseUrl = null;
	
	/**
	 * sms number of server
	 */
	private static String smsNumber = null;

	/**
	 * 统一URL转https
	 * @param source
	 */
	public static String toHttps(String source){

		if (source.startsWith("http://"))
			source = source.replace("http://", "https://");

		String toreturn = null;

		if (SsoEnvironment.buildType == BuildType.RELEASE)
			toreturn = source.replace(":8080", ":8443");
		else if (SsoEnvironment.buildType == BuildType.DEBUG)
			toreturn = source.replace(":8080", ":8443");
		else if (SsoEnvironment.buildType == BuildType.DEVELOP)
			toreturn = source.replace(":10090", ":18443");
		else if (SsoEnvironment.buildType == BuildType.TEST)
			toreturn = source.replace(":8080", ":8443");

		return toreturn;
	}
	
	/**
	 * http请求连接超时时间
	 */
	public static short getConnectTimeout() {
		return 2000;
	}
	
	/**
	 * 是否使用caixun，当天首次调用时重置为true
	 */
	public static boolean isUseCaixun(final Context context) {

		// The day check reads the same SP_LAST_USE_NETWORK_TIME that refreshServerUrls writes in
		// release builds, so the reset follows the last network use, not the last call here.
		String lastTime = PrefsStore.getString(context, "SP_LAST_USE_NETWORK_TIME", null);

		if (DateUtils.isToday(lastTime)) {
			return PrefsStore.getBoolean(context, "USE_CAIXUN", true);
		}
		else {
			PrefsStore.putBoolean(context, "USE_CAIXUN", true);
			
			return true;
		}
	}

	/**
	 * 禁用caixun
	 * @param context
	 */
	public static void disableCaixun(final Context context) {
		PrefsStore.putBoolean(context, "USE_CAIXUN", false);
	}
	

	/**
	 * 获取AuthRequest url
	 * @param context
	 */
	public static String getAuthRequestUrl(final Context context) {
		
		refreshServerUrls(context);
		
		return serverBaseUrl + "/client/authRequest";
	}

	/**
	 * 获取CkRequest url
	 * @param context
	 */
	public static String getCkRequestUrl(final Context context) {

		refreshServerUrls(context);
		
		return serverBaseUrl + "/client/ckRequest";
	}

	/**
	 * 获取UserManage url
	 * @param context
	 */
	public static String getUserManageUrl(final Context context) {

		refreshServerUrls(context);
		
		return serverBaseUrl + "/client/userManage";
	}

	/**
	 * 获取QueryAppPsd url
	 * @param context
	 */
	public static String getQueryAppPsdUrl(final Context context) {

		refreshServerUrls(context);
		
		return serverBaseUrl + "/client/queryAppPsd";
	}

	/**
	 * 获取SynLifeTime url
	 * @param context
	 */
	public static String getSynLifeTimeUrl(final Context context) {

		refreshServerUrls(context);
		
		return serverBaseUrl + "/client/synLifeTime";
	}

	/**
	 * 获取QueryUpgrade url
	 * @param context
	 */
	public static String getQueryUpgradeUrl(final Context context) {
		
		refreshServerUrls(context);
		
		return serverBaseUrl + "/client/queryUpgrade";
	}

	/**
	 * 获取UpdateKs url
	 * @param context
	 */
	public static String getUpdateKsUrl(final Context context) {
		
		refreshServerUrls(context);
		
		return serverBaseUrl + "/client/updateKs";
	}
	
	/**
	 * 获取SMS Number
	 * @param context
	 */
	public static String getSmsNumber(final Context context) {
		
		refreshServerUrls(context);
		
		return smsNumber;
	}

	/**
	 * 刷新全局的URL
	 * @param context
	 */
	private static void refreshServerUrls(final Context context) {

		// Only the release branch consults the day timestamp and SP_USE_IP; the other build types
		// get fixed values.
		if (SsoEnvironment.buildType == BuildType.RELEASE) {
			
			String lastTime = PrefsStore.getString(context, "SP_LAST_USE_NETWORK_TIME", null);
			
			// When isToday rejects the stored time, SP_USE_IP is reset to false and the host-name
			// address is used; when it accepts it, SP_USE_IP picks between the host name and the
			// IP address.
			if (DateUtils.isToday(lastTime)) {
				SsoLogger.logDebug("last network time is today, skip this...");

				if (!PrefsStore.getBoolean(context, "SP_USE_IP",false))
					serverBaseUrl = "http://wap.auth-gateway.example:8080";
				else
					serverBaseUrl = "http://203.0.113.10:8080";
			}
			else {
				PrefsStore.putBoolean(context, "SP_USE_IP", false);	
				serverBaseUrl = "http://wap.auth-gateway.example:8080";
			}

			smsNumber = "10650000000";
			
			// Writing the current time on every release call means later calls on the same day
			// take the today branch.
			PrefsStore.putString(context, "SP_LAST_USE_NETWORK_TIME", System.currentTimeMillis() + "");
		}
		else if (SsoEnvironment.buildType == BuildType.DEBUG) {
			serverBaseUrl = "http://203.0.113.20:10085";
			smsNumber = "10650000001";
		}
		else if (SsoEnvironment.buildType == BuildType.DEVELOP) {
			serverBaseUrl = "http://203.0.113.45:10090";
			smsNumber = "10650000002";
		}
		else if (SsoEnvironment.buildType == BuildType.TEST) {
			serverBaseUrl = "http://203.0.113.43:10089";
			smsNumber = "10650000003";
		}

		// An address set by setConnectUrl takes the place of the build type's one.
		String connectUrl = PrefsStore.getString(context, "connectUrl", null);
		// A null or empty connectUrl is ignored. When one is set, a stored connectSmsPort replaces
		// the SMS number; if none is stored, the build-type number stays.
		if (!TextUtils.isEmpty(connectUrl)) {
			serverBaseUrl = connectUrl;
			smsNumber = PrefsStore.getString(context, "connectSmsPort", smsNumber);
		}
	}
}
