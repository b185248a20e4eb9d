package com.cmcc.sso.sms;

import android.content.Context;

public final class SimKeyProvider {
    public static SmsSender getSmsSender(Context context) { throw new UnsupportedOperationException("TODO"); }
}
