/*
 * Finishes a key request. Any code other than 103000 goes straight back to the app. On 103000 it
 * stores the account, its sqn and the last-user mark, derives a token from name, sourceId and sqn,
 * and sends it with passid and simId.
 */
package com.cmcc.sso.service.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.sso.auth.AccountStore;
import com.cmcc.sso.auth.AuthCallback;
import com.cmcc.sso.auth.KeyHandlerNative;

/**
 * ends a key request (login or key renewal): keeps the account and answers its token
 */
final class LoginListener implements AuthCallback {
	private BusinessThread businessThread;
	private String sourceId;
	private String isSipApp;
	private String username;
	private String loginChannel;

	LoginListener(BusinessThread businessThread, String sourceId, String isSipApp, String username, String loginChannel) {
		this.businessThread = businessThread;
		this.sourceId = sourceId;
		this.isSipApp = isSipApp;
		this.username = username;
		this.loginChannel = loginChannel;
	}

	@Override
	public void onResult(Bundle data) {
		int resultCode = data.getInt("resultCode");
		if (103000 != resultCode) {
			businessThread.callbackResult(resultCode, null, 0);
			return;
		}
		Context context = businessThread.context;
		String name = data.getString("username");
		// The reply's username takes precedence, and the name given at construction is used only
		// when the reply has none.
		if (TextUtils.isEmpty(name)) {
			name = this.username;
		}
		String passid = data.getString("passid");
		long sqn = data.getLong("sqn");
		Bundle request = businessThread.requestBundle;
		// simId falls back to simno when the request has no simId. With neither key present, both
		// getInt calls yield 0.
		int simId = request.getInt("simId", request.getInt("simno"));
		AccountStore.saveUser(context, name, passid, loginChannel, simId, data.getString("msisdn"), data.getString("email"));
		AccountStore.saveSqn(context, name, sqn);
		AccountStore.setLastUser(context, name);
		String token = KeyHandlerNative.getToken(context, name, sourceId, sqn);
		// The reply's password is forwarded only when isSipApp is "2". Any other value, including
		// null, sends null.
		String password = "2".equals(isSipApp) ? data.getString("password") : null;
		businessThread.sendSuccessResult(name, password, passid, token, simId);
	}
}
