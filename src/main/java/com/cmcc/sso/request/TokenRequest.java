/*
 * Both fields are final and set once. The constructor checks nothing, so null is stored as given.
 */
package com.cmcc.sso.request;

import android.os.Bundle;

import com.cmcc.sso.sdk.auth.TokenListener;

/**
 * 队列中的一个请求: 参数及调用方的回调
 */
public final class TokenRequest
{
    private final Bundle bundle;

    private final TokenListener listener;

    public TokenRequest(Bundle bundle, TokenListener listener)
    {
        this.bundle = bundle;
        this.listener = listener;
    }

    public Bundle getBundle()
    {
        return bundle;
    }

    public TokenListener getListener()
    {
        return listener;
    }
}
