/*
 * Runs once when a request's timeout expires: clears the timer, sets requestNumber to -1 so late
 * results are dropped, and ends the request with 102302.
 */
package com.cmcc.sso.sdk.auth;

import com.cmcc.sso.util.SsoLogger;

import java.util.TimerTask;

/**
 * 后台超时处理
 */
final class OverdueTask
        extends TimerTask
{
    private AuthnHelperCore helper;

    OverdueTask(AuthnHelperCore helper){
        this.helper = helper;
    }

    @Override
    public final void run() {
        SsoLogger.logErrorMessage("call sso service overdued!");
        helper.clearOverdueTimer();
        helper.requestNumber = -1;
        helper.notifyErrorCode(102302);
    }
}
