/*
 * Answers exactly as RegisterListener does, with nothing added.
 */
package com.cmcc.sso.service.core;

final class ValidCodeLoginListener extends RegisterListener {
	ValidCodeLoginListener(BusinessThread businessThread) {
		super(businessThread);
	}
}
