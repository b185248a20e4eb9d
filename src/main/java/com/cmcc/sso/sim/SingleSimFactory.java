package com.cmcc.sso.sim;

import android.content.Context;

/**
 * Gives the manager of the phone's default SIM.
 */
public final class SingleSimFactory {
    public static SingleSimManager getInstance(Context context) {
        return new SingleSimManager(context);
    }
}
