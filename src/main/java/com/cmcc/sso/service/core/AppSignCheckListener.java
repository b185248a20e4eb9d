package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.AppInfoStore;
import com.cmcc.sso.auth.AuthCallback;
import com.cmcc.sso.util.SsoLogger;

/**
 * The server's answer to the app check: checks it with the request's appKey as the local check
 * does, then keeps the app's info and goes on with the command the app asked for; a refusal
 * ends the request with the server's code, a failed check with 102202.
 */
final class AppSignCheckListener implements AuthCallback {
	private BusinessThread businessThread;

	private String appId;

	AppSignCheckListener(BusinessThread businessThread, String appId) {
		this.businessThread = businessThread;
		this.appId = appId;
	}

	@Override
	public void onResult(Bundle data) {
		int resultCode = data.getInt("resultCode");
		SsoLogger.logInfo("AppSignCheckListener, resultCode = " + resultCode);
		if (103000 != resultCode) {
			businessThread.callbackResult(resultCode, null, 0);
			return;
		}
		if (!businessThread.checkAppSign(data.getString("excode"), data.getString("sign"))) {
			businessThread.callbackResult(102202, null, 0);
			return;
		}
		AppInfoStore.saveAppInfo(businessThread.context, this.appId, data.getString("sourceid"),
				data.getString("apptype"), data.getString("excode"), data.getString("sign"));
		businessThread.goOnAfterAppSignCheck();
	}
}
