/*
 * The three GBA steps a caller asks of the service; each takes a GbaRemoteCallback that receives
 * the service's answers.
 */
package com.cmcc.proxy;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * the gba proxy's service
 */
public interface IGBAService extends IInterface {
	void GBAInitialize(boolean force, GbaRemoteCallback callback) throws RemoteException;

	void requestKs_NAF(String nafId, byte[] certData, GbaRemoteCallback callback) throws RemoteException;

	void respondChall(String chall, GbaRemoteCallback callback) throws RemoteException;
}
