/*
 * Fires when the connector's 10-second timer expires and ends the attempt with a failure bundle,
 * unless a result already reached finishWith.
 */
package com.cmcc.proxy;

import com.cmcc.sso.util.SsoLogger;

import java.util.TimerTask;

final class GbaTimeoutTask extends TimerTask {
	private GbaConnector connector;
	
	GbaTimeoutTask(GbaConnector con){
		connector = con;
	}
	
	@Override
	public final void run() {
		SsoLogger.logDebug("gba response overdued, starting other ks type... ");
		connector.finishWith(BundleResultCallback.failure());
	}
}
