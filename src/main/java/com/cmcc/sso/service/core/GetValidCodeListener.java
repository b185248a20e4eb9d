/*
 * Answers exactly as RegisterListener does, adding no fields or overrides.
 */
package com.cmcc.sso.service.core;

final class GetValidCodeListener extends RegisterListener {
	GetValidCodeListener(BusinessThread businessThread) {
		super(businessThread);
	}
}
