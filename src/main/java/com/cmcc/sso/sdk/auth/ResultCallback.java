/*
 * Receives each result bundle from the service and passes it to handleIpcResult only when its
 * reqestNumber equals the helper's current requestNumber.
 */
package com.cmcc.sso.sdk.auth;

import android.os.Bundle;

import com.cmcc.sso.util.SsoLogger;
import com.cmcc.sso.service.IPCCallback;

/**
 * 本地后台回调处理类
 */
final class ResultCallback implements IPCCallback
{
    private AuthnHelperCore helper;

    ResultCallback(AuthnHelperCore helper)
    {
        this.helper = helper;
    }

    @Override
    public final void callback(Bundle bundle)
    {
        long requestNumber = bundle.getLong("reqestNumber");
        // After a timeout the helper holds -1, which no sent number equals.
        if(requestNumber != helper.requestNumber){
            SsoLogger.logWarn("SDK CALLBACK: invalid request number[" + requestNumber + "], ignored ");
            return;
        }
        helper.handleIpcResult(bundle);
    }
}
