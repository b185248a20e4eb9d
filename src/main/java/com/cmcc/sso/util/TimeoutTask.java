/*
 * When the timer fires, the request is reported as failed through notifyResult(false, null).
 */
package com.cmcc.sso.util;

import java.util.TimerTask;

final class TimeoutTask extends TimerTask {
    private HttpRequest request = null;

    TimeoutTask(HttpRequest r) {
        this.request = r;
    }

    @Override
    public final void run() {
        this.request.notifyResult(false, null);
    }
}
