package com.cmcc.sso.service;

import android.os.Bundle;

/**
 * a request answered once, after which its business thread ends
 */
public final class SimpleQuickHttpRequest
{
    public interface Callback
    {
        void callback(Bundle bundle) throws Exception;
    }
}
