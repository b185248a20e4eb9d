package com.cmcc.sso.sim;

import android.content.Context;

/**
 * Gives the manager of the phone's two SIMs.
 */
public final class DualSimFactory {
    public static DualSimManager getInstance(Context context) {
        return new DualSimManager(context);
    }
}
