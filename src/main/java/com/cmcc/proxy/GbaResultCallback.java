package com.cmcc.proxy;

import android.os.Bundle;

/**
 * callback of the gba flow: success, btid and ksnaf
 */
public interface GbaResultCallback {
	void onResult(Bundle result);
}
