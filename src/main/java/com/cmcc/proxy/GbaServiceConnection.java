/*
 * Once the bind completes, publishes the proxy binder, wrapped by GbaServiceStub.asInterface, in
 * GbaServiceManager.service, the field GbaConnector.openGba polls for; a disconnect is only logged
 * and leaves the field as it was.
 */
package com.cmcc.proxy;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cmcc.sso.util.SsoLogger;

/**
 * implements of ServiceConnection
 *
 */
final class GbaServiceConnection implements ServiceConnection {
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		SsoLogger.logErrorWithTag("ServiceConnection", "GBAProxy Service is connected!");
		GbaServiceManager.service = GbaServiceStub.asInterface(service);
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		SsoLogger.logErrorWithTag("ServiceConnection", "onServiceDisconnected");
	}
}
