/*
 * Answers exactly as RegisterListener does, with nothing added.
 */
package com.cmcc.sso.service.core;

final class ResetPasswordListener extends RegisterListener {
	ResetPasswordListener(BusinessThread businessThread) {
		super(businessThread);
	}
}
