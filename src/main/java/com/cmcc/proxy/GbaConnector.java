/*
 * Runs one gba attempt: openGba arms a 10-second timeout, waits for the bound service and starts
 * initialization with a proxy callback. The proxy chain, the timeout task and the error paths all
 * end in finishWith, where the proxy callback's accept flag lets only the first caller cancel the
 * timer, unbind and notify the client.
 */
package com.cmcc.proxy;

import android.content.Context;
import android.os.Bundle;

import com.cmcc.sso.util.SsoLogger;

import java.util.Timer;

/**
 * connector of gba proxy service
 */
public final class GbaConnector {
	/**
	 * callback of gba proxy
	 */
	private GbaProxyCallback proxyCallback;
	
	/**
	 * timer for timeout
	 */
	private Timer timeoutTimer = new Timer();
	
	/**
	 * callback of client
	 */
	private GbaResultCallback clientCallback = null;
	
	/**
	 * callback of gba
	 */
	private GbaResultCallback resultCallback = new BundleResultCallback(this);
	
	/**
	 * android context
	 */
	Context context = null;

	/**
	 * finishes the gba flow once and passes the result to the client
	 * @param data result bundle
	 */
	final void finishWith(final Bundle data) {

		// Checking and clearing the flag under one lock keeps a late timeout and a proxy result
		// from both reaching the client.
		synchronized (proxyCallback) {
			if (!proxyCallback.getAcceptCallbacks())
				return;
			proxyCallback.setAcceptCallbacks(false);
		}
		
		try {
			timeoutTimer.cancel();
			GbaServiceManager.unbindGba(context);
		} catch (Exception e) {
			SsoLogger.logWarn("gba callback overdue timer state invalid!");
		}
		
		if (clientCallback != null)
			clientCallback.onResult(data);
	}

	/**
	 * 等待Proxy连接并发起GBA初始化
	 */
	public final void openGba(Context c, GbaResultCallback cb, boolean fromAuthRequest) {
		 proxyCallback = new GbaProxyCallback(c, resultCallback);
		 proxyCallback.setAcceptCallbacks(true);
		 clientCallback = cb;
		 context = c;
		
		try {
			timeoutTimer.cancel();
			timeoutTimer = new Timer();
			timeoutTimer.schedule(new GbaTimeoutTask(this), 10 * 1000);
			
			// At most 25 waits of 500 ms, about 12.5 s in all, so the 10-second timer may end the
			// attempt while this loop is still polling.
			int i = 0;
			
			// 最多等待25次，每次500毫秒
			while (GbaServiceManager.service == null && i++ < 25) {
				SsoLogger.logDebug("the " + i +"th wait, "+(i+1)*500+"ms total");
				Thread.sleep(500);
			}
			
			if (GbaServiceManager.service == null) {
				SsoLogger.logDebug("open gba proxy failed , start trying other types...");
				
				finishWith(BundleResultCallback.failure());
				
				return;
			}

			if (proxyCallback.getAcceptCallbacks())
				GbaServiceManager.service.GBAInitialize(false, proxyCallback);
		}
		catch (Exception e) {
			e.printStackTrace();
			SsoLogger.logDebug("gba initialize error!");

			finishWith(BundleResultCallback.failure());
		}
	}
}
