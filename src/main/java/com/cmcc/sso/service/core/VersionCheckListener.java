package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.AuthCallback;
import com.cmcc.sso.util.PrefsStore;

/**
 * Keeps the time of the check whatever its outcome; answers the app only for checkNewVersion
 * (command 35), as the daily check follows an answer already given.
 */
final class VersionCheckListener implements AuthCallback {
	private final BusinessThread businessThread;

	VersionCheckListener(BusinessThread businessThread) {
		this.businessThread = businessThread;
	}

	@Override
	public void onResult(Bundle data) {
		PrefsStore.putString(this.businessThread.context, "lastCheckTime", String.valueOf(System.currentTimeMillis()));
		if (this.businessThread.requestBundle.getInt("commandid") == 35) {
			int resultCode = data.getInt("resultCode");
			this.businessThread.callbackResult(resultCode == 103000 ? 102000 : resultCode, null, 0);
		}
	}
}
