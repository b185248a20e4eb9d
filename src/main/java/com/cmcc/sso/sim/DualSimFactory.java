package com.cmcc.sso.sim;

import android.content.Context;

public final class DualSimFactory {
    public static DualSimManager getInstance(Context context) { throw new UnsupportedOperationException("TODO"); }
}
