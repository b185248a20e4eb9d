/*
 * An empty abstract base with no members or behaviour of its own.
 */
package com.cmcc.sso.util;

public abstract class SsoBase {
}
