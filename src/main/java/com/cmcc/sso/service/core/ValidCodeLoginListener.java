package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.AuthCallback;

final class ValidCodeLoginListener implements AuthCallback {
	ValidCodeLoginListener(BusinessThread businessThread) {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public void onResult(Bundle data) {
		throw new UnsupportedOperationException("TODO");
	}
}
