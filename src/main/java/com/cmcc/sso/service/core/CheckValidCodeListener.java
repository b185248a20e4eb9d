package com.cmcc.sso.service.core;

import android.os.Bundle;

/**
 * Answers as RegisterListener does, handing on the validcode the server gave for the SMS code.
 */
final class CheckValidCodeListener extends RegisterListener {
	CheckValidCodeListener(BusinessThread businessThread) {
		super(businessThread);
	}

	@Override
	public void onResult(Bundle data) {
		this.businessThread.requestBundle.putString("validcode", data.getString("validcode"));
		super.onResult(data);
	}
}
