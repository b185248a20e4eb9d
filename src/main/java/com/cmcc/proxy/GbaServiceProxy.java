/*
 * Client side of the GBA service: each method writes the interface token and its arguments into a
 * parcel and sends it through transact, with codes 1, 2 and 3 for GBAInitialize, requestKs_NAF and
 * respondChall.
 */
package com.cmcc.proxy;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * the gba proxy service of another process, as GbaServiceStub.onTransact reads it
 */
final class GbaServiceProxy implements IGBAService {
	private static final String DESCRIPTOR = "com.cmcc.proxy.IGBAService";

	private final IBinder remote;

	GbaServiceProxy(IBinder remote) {
		this.remote = remote;
	}

	@Override
	public IBinder asBinder() {
		return remote;
	}

	@Override
	public void GBAInitialize(boolean force, GbaRemoteCallback callback) throws RemoteException {
		Parcel pData = Parcel.obtain();
		pData.writeInterfaceToken(DESCRIPTOR);
		// The flag travels as an int, 1 for true and 0 for false; a null callback is written as a
		// null binder.
		pData.writeInt(force ? 1 : 0);
		pData.writeStrongBinder(callback != null ? callback.asBinder() : null);
		transact(1, pData);
	}

	@Override
	public void requestKs_NAF(String nafId, byte[] certData, GbaRemoteCallback callback) throws RemoteException {
		Parcel pData = Parcel.obtain();
		pData.writeInterfaceToken(DESCRIPTOR);
		pData.writeString(nafId);
		pData.writeByteArray(certData);
		pData.writeStrongBinder(callback != null ? callback.asBinder() : null);
		transact(2, pData);
	}

	@Override
	public void respondChall(String chall, GbaRemoteCallback callback) throws RemoteException {
		Parcel pData = Parcel.obtain();
		pData.writeInterfaceToken(DESCRIPTOR);
		pData.writeString(chall);
		pData.writeStrongBinder(callback != null ? callback.asBinder() : null);
		transact(3, pData);
	}

	private void transact(int code, Parcel pData) throws RemoteException {
		Parcel pReply = Parcel.obtain();
		try {
			// Flag 0 makes the call wait for the reply; readException rethrows an exception the
			// service reported, and both parcels are recycled either way.
			remote.transact(code, pData, pReply, 0);
			pReply.readException();
		} finally {
			pReply.recycle();
			pData.recycle();
		}
	}
}
