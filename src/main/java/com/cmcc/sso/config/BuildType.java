/*
 * Four fixed build environments, with no values or behaviour attached.
 */
package com.cmcc.sso.config;

/**
 * 编译环境
 */
public enum BuildType {
	RELEASE, DEBUG, DEVELOP, TEST
}
