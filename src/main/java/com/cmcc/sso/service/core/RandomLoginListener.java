/*
 * Answers exactly as RegisterListener does, with nothing added.
 */
package com.cmcc.sso.service.core;

final class RandomLoginListener extends RegisterListener {
	RandomLoginListener(BusinessThread businessThread) {
		super(businessThread);
	}
}
