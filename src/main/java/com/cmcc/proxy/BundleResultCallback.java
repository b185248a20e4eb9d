/*
 * Builds the flow's result bundles and, as the gba result callback, unbinds the proxy service and
 * passes the bundle on to the owning connector's finishWith.
 */
package com.cmcc.proxy;

import android.os.Bundle;

/**
 * generate bundle result of gba
 */
public class BundleResultCallback implements GbaResultCallback {
	
	private GbaConnector connector;
	
	BundleResultCallback(GbaConnector con){
		connector = con;
	}

	public BundleResultCallback() {
	}


	public static Bundle failure() {
		return buildBundle(false, null, null);
	}
	
	public static Bundle success(final String btid, final String ksnaf) {
		return buildBundle(true, btid, ksnaf);
	}

	/**
	 * A failure bundle holds only success=false; the btid and ksnaf keys are written only when
	 * success is true.
	 */
	private static Bundle buildBundle(final boolean success, final String btid, final String ksnaf) {
		Bundle result = new Bundle();
		result.putBoolean("success", success);
		if (success) {
			result.putString("btid", btid);
			result.putString("ksnaf", ksnaf);
		}
		return result;
	}

	@Override
	public final void onResult(Bundle result) {
		GbaServiceManager.unbindGba(connector.context);
		connector.finishWith(result);
	}
}
