package com.cmcc.proxy;

import android.os.IBinder;
import android.os.RemoteException;

final class GbaServiceProxy implements IGBAService {
	GbaServiceProxy(IBinder remote) { throw new UnsupportedOperationException("TODO"); }
	@Override
	public IBinder asBinder() { throw new UnsupportedOperationException("TODO"); }
	@Override
	public void GBAInitialize(boolean force, GbaRemoteCallback callback) throws RemoteException { throw new UnsupportedOperationException("TODO"); }
	@Override
	public void requestKs_NAF(String nafId, byte[] certData, GbaRemoteCallback callback) throws RemoteException { throw new UnsupportedOperationException("TODO"); }
	@Override
	public void respondChall(String chall, GbaRemoteCallback callback) throws RemoteException { throw new UnsupportedOperationException("TODO"); }
}
