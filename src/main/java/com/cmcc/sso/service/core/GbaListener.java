package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.proxy.GbaResultCallback;

final class GbaListener implements GbaResultCallback {
	GbaListener(BusinessThread businessThread, Bundle args) {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public void onResult(Bundle result) {
		throw new UnsupportedOperationException("TODO");
	}
}
