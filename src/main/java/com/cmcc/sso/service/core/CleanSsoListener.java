package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.AccountStore;
import com.cmcc.sso.auth.AuthCallback;

/**
 * once the server has ended the sign-in, the phone drops the account of that passid
 */
final class CleanSsoListener implements AuthCallback {
	private BusinessThread businessThread;
	private String passid;

	CleanSsoListener(BusinessThread businessThread, String passid) {
		this.businessThread = businessThread;
		this.passid = passid;
	}

	@Override
	public void onResult(Bundle data) {
		int resultCode = data.getInt("resultCode");
		if (103000 == resultCode) {
			AccountStore.removeUser(businessThread.context, passid);
			resultCode = 102000;
		}
		businessThread.callbackResult(resultCode, null, 0);
	}
}
