/*
 * Completes a SIP-app password query for an account already on the phone. Token, passid, sqn and
 * simId are fixed at construction, and only the password comes from the server's reply. Any code
 * other than 103000 is passed back unchanged.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.AccountStore;
import com.cmcc.sso.auth.AuthCallback;

/**
 * answers a SIP app's password for a user whose key the phone holds, with the token taken for it
 */
final class SelfTerminalLoginListener implements AuthCallback {
	private BusinessThread businessThread;
	private String username;
	private long sqn;
	private String passid;
	private String token;
	private int simId;

	SelfTerminalLoginListener(BusinessThread businessThread, String username, long sqn, String passid, String token, int simId) {
		this.businessThread = businessThread;
		this.username = username;
		this.sqn = sqn;
		this.passid = passid;
		this.token = token;
		this.simId = simId;
	}

	@Override
	public void onResult(Bundle data) {
		int resultCode = data.getInt("resultCode");
		if (103000 != resultCode) {
			businessThread.callbackResult(resultCode, null, 0);
			return;
		}
		// The sqn and last user are written only after a 103000 reply, so a refused request leaves
		// the stored sqn as it was.
		AccountStore.saveSqn(businessThread.context, username, sqn);
		AccountStore.setLastUser(businessThread.context, username);
		businessThread.sendSuccessResult(username, data.getString("password"), passid, token, simId);
	}
}
