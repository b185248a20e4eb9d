package com.cmcc.sso.sim;

import android.content.Context;

public final class SingleSimFactory {
    public static SingleSimManager getInstance(Context context) { throw new UnsupportedOperationException("TODO"); }
}
