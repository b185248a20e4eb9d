package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.AuthCallback;

/**
 * Answers the app with the server's code of an account request (103000 as 102000). The other
 * account listeners are this one under their own names.
 */
class RegisterListener implements AuthCallback {
	final BusinessThread businessThread;

	RegisterListener(BusinessThread businessThread) {
		this.businessThread = businessThread;
	}

	@Override
	public void onResult(Bundle data) {
		int resultCode = data.getInt("resultCode");
		this.businessThread.callbackResult(resultCode == 103000 ? 102000 : resultCode, null, 0);
	}
}
