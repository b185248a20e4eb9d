/*
 * Answers exactly as RegisterListener does, with nothing added.
 */
package com.cmcc.sso.service.core;

final class ModifyPasswordListener extends RegisterListener {
	ModifyPasswordListener(BusinessThread businessThread) {
		super(businessThread);
	}
}
