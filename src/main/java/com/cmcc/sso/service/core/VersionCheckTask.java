package com.cmcc.sso.service.core;

/**
 * The daily version check, run after each answer.
 */
final class VersionCheckTask implements Runnable {
	private final BusinessThread businessThread;

	VersionCheckTask(BusinessThread businessThread) {
		this.businessThread = businessThread;
	}

	@Override
	public void run() {
		this.businessThread.checkNewVersion();
	}
}
