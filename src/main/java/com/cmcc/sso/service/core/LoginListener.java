package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.AuthCallback;

final class LoginListener implements AuthCallback {
	LoginListener(BusinessThread businessThread, String sourceId, String isSipApp, String username, String loginChannel) {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public void onResult(Bundle data) {
		throw new UnsupportedOperationException("TODO");
	}
}
