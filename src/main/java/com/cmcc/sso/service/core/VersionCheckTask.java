package com.cmcc.sso.service.core;

final class VersionCheckTask implements Runnable {
	VersionCheckTask(BusinessThread businessThread) {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public void run() {
		throw new UnsupportedOperationException("TODO");
	}
}
