/*
 * Reads the first signing certificate of an installed package from the PackageManager. An unknown
 * package is logged and gives null, like a package with no signatures.
 */
package com.cmcc.sso.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class PackageSignature {
    /**
     * the bytes of the package's first signing certificate, null when there is none
     */
    public static byte[] getSignature(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Only the first entry is used, so further certificates of a multi-signed package are
            // ignored.
            if (info.signatures != null && info.signatures.length > 0) {
                return info.signatures[0].toByteArray();
            }
        } catch (Exception e) {
            SsoLogger.logInfo("no signature of " + packageName);
        }
        return null;
    }
}
