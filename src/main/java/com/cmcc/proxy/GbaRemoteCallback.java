package com.cmcc.proxy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public abstract class GbaRemoteCallback extends Binder implements IInterface {
	public abstract void onRemoteEvent(int cmd, int errorCode, byte[] data) throws RemoteException;

	public static GbaRemoteCallback asInterface(IBinder obj) { throw new UnsupportedOperationException("TODO"); }

	@Override
	public IBinder asBinder() {
		return this;
	}
}
