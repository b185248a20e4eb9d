package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.AuthCallback;

final class VersionCheckListener implements AuthCallback {
	VersionCheckListener(BusinessThread businessThread) {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public void onResult(Bundle data) {
		throw new UnsupportedOperationException("TODO");
	}
}
