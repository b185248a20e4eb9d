/*
 * Holds the single static binding to the gba proxy service: bindGba drops any old binding and
 * tries the candidate packages in order, while unbindGba clears the connection and service so the
 * next attempt starts from nothing.
 */
package com.cmcc.proxy;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.cmcc.sso.util.SsoLogger;

/**
 * manager of gba proxy service
 */
public final class GbaServiceManager {
	public static volatile IGBAService service = null;
    
    private static ServiceConnection connection = null;
    private static final String[] candidatePackages = new String[]{"com.cmcc.proxy", "com.juphoon.service", "com.xiaomi.mircs", "com.yulong.rcs"};
    
    public static void unbindGba(final Context context){
    	SsoLogger.logInfo("clean gba called !");
    	if (connection != null){
			try { 
				context.unbindService(connection);
			}
			catch (Exception e) {
				SsoLogger.logInfo("clean gba failed, trying igore it...!");
			}
			finally{
				// The fields are cleared in finally so that even a failed unbind leaves no stale
				// connection or service behind.
				connection = null;
                service = null;
			}
    	}
    }

    /**
     * 与Gba服务建立连接
     */
    public static boolean bindGba(final Context context) {
    	unbindGba(context);
    	
    	Intent intent = new Intent("com.cmcc.proxy.action.GBAService");
    	connection = new GbaServiceConnection();
    	
    	boolean success = false;
    	// The first package whose bindService returns true wins. A thrown exception leaves success
    	// at the previous candidate's false, so the loop moves on.
    	for (String candidate : candidatePackages) {
			intent.setPackage(candidate);
			
			try {
				success = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
			}
			catch (Exception e) {
				SsoLogger.logDebug("bind to " + candidate + " proxy exception ... ");
			}
			finally{
				if(success){
					SsoLogger.logInfo(" CONNECT TO " + candidate + " Service succeed!");
					return true;
				}
				else{
					SsoLogger.logInfo(" CONNECT TO " + candidate + " Service failed!");
				}
			}
		}
    	
    	return false;
    }
}
