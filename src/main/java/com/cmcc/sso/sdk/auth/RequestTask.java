package com.cmcc.sso.sdk.auth;

import android.os.Bundle;

import com.cmcc.sso.request.TokenRequest;
import com.cmcc.sso.util.SsoLogger;
import com.cmcc.sso.config.SsoEnvironment;

/**
 * 将请求放到请求队列中，并处理队列中的内容
 */
final class RequestTask implements Runnable
{
    private AuthnHelperCore helper = null;
    
    private final Bundle bundle ;
    
    private final TokenListener listener ;

    RequestTask(AuthnHelperCore helper, Bundle newBundle, TokenListener tokenListener) {
        this.bundle = newBundle;
        this.helper = helper;
        this.listener = tokenListener;
    }

    @Override
    public final void run()
    {
        // The SDK version and the log flag are stamped on the pool thread, just before the request
        // is queued.
        bundle.putString("sdkVersion", SsoEnvironment.getVersion());
        bundle.putBoolean("logEnabled", SsoLogger.isLevelChanged());
        TokenRequest request = new TokenRequest(bundle, listener);
        synchronized (AuthnHelperCore.requestQueue)
        {
            // The add shares the queue lock with the removal in processNextRequest.
            AuthnHelperCore.requestQueue.add(request);
            SsoLogger.logInfo("request received, insert to list, current size: " + AuthnHelperCore.requestQueue.size());
        }
        // If a request is already in progress, nothing is started here. Its completion will pick
        // this request up from the queue. The check runs outside the queue lock: processNextRequest
        // takes the helper's lock before the queue's, as a finishing request does.
        if(!helper.isProcessing()){
            helper.processNextRequest();
        }
    }
}
