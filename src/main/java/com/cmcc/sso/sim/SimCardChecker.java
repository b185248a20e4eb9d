package com.cmcc.sso.sim;

import android.content.Context;

public final class SimCardChecker {
    public SimCardChecker(Context context) { throw new UnsupportedOperationException("TODO"); }
    public int getCmccSimNo() { throw new UnsupportedOperationException("TODO"); }
}
