package com.cmcc.sso.sms;

import android.content.Context;

/**
 * Gives the sender of the key data messages.
 */
public final class SimKeyProvider {
    public static SmsSender getSmsSender(Context context) {
        return new SmsSender(context);
    }
}
