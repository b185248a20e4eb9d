/*
 * Every result reaches the caller as one JSONObject.
 */
package com.cmcc.sso.sdk.auth;

import org.json.JSONObject;

/**
 * 调用方的回调, 结果以JSON返回
 */
public interface TokenListener
{
    void onGetTokenComplete(JSONObject jsonobj);
}
