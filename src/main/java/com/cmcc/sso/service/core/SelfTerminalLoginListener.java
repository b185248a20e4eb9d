package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.AuthCallback;

final class SelfTerminalLoginListener implements AuthCallback {
	SelfTerminalLoginListener(BusinessThread businessThread, String username, long sqn, String passid, String token, int simId) {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public void onResult(Bundle data) {
		throw new UnsupportedOperationException("TODO");
	}
}
