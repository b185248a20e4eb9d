package com.cmcc.sso.sim;

import android.content.Context;

/**
 * Finds which of two SIMs is the operator's.
 */
public final class SimCardChecker {
    private static final String[] OPERATOR_PREFIXES = {"46000", "46002", "46007", "46008"};

    private final DualSimManager simManager;

    public SimCardChecker(Context context) {
        this.simManager = DualSimFactory.getInstance(context);
    }

    /** The slot (1 or 2) whose IMSI is the operator's when exactly one is; otherwise 0. */
    public int getCmccSimNo() {
        boolean first = isOperatorImsi(simManager.getImsi1());
        boolean second = isOperatorImsi(simManager.getImsi2());
        if (first == second) {
            return 0;
        }
        return first ? 1 : 2;
    }

    private static boolean isOperatorImsi(String imsi) {
        if (imsi == null) {
            return false;
        }
        for (String prefix : OPERATOR_PREFIXES) {
            if (imsi.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
