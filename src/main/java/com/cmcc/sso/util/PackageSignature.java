package com.cmcc.sso.util;

import android.content.Context;

public final class PackageSignature {
    public static byte[] getSignature(Context context, String packageName) { throw new UnsupportedOperationException("TODO"); }
}
