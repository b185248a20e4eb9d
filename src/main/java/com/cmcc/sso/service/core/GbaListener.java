/*
 * Handles the GBA proxy's result. On success it builds a GbaKeyRequest from the returned btid and
 * ksnaf and finishes through a LoginListener tagged "gba". On failure it resets the stored login
 * channel, asks the business thread for the next one and runs it unless the answer is "disabled".
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.proxy.GbaResultCallback;
import com.cmcc.sso.auth.AccountStore;
import com.cmcc.sso.auth.GbaKeyRequest;

/**
 * gets the key over gba once the proxy gave btid and ksnaf, else tries the next login channel
 */
final class GbaListener implements GbaResultCallback {
	private BusinessThread businessThread;
	private Bundle args;
	private String appId;

	GbaListener(BusinessThread businessThread, Bundle args) {
		this.businessThread = businessThread;
		this.args = args;
		// appid is read from the request bundle at construction, not when the result arrives.
		this.appId = businessThread.requestBundle.getString("appid");
	}

	@Override
	public void onResult(Bundle result) {
		// sourceId, isSipApp and username come from the args bundle, and both branches pass them
		// on.
		String sourceId = args.getString("sourceId");
		String isSipApp = args.getString("isSipApp");
		String username = args.getString("username");
		if (result.getBoolean("success")) {
			GbaKeyRequest gbaReq = new GbaKeyRequest(businessThread.context,
					result.getString("btid"), result.getString("ksnaf"), appId, isSipApp);
			gbaReq.execute(new LoginListener(businessThread, sourceId, isSipApp, username, "gba"));
		} else {
			AccountStore.resetLoginChannel();
			String loginChannel = businessThread.selectLoginChannel();
			if (!"disabled".equals(loginChannel)) {
				businessThread.handleLoginChannel(sourceId, isSipApp, username, loginChannel);
			}
		}
	}
}
