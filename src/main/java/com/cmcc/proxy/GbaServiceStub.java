/*
 * Binder base for the IGBAService interface: asInterface returns the local object when the binder
 * lives in this process and otherwise wraps it in GbaServiceProxy, while onTransact unpacks the
 * three calls for a local implementation.
 */
package com.cmcc.proxy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Gba proxy service stub
 */
public abstract class GbaServiceStub extends Binder implements IGBAService {

	public GbaServiceStub() {
		attachInterface(this, "com.cmcc.proxy.IGBAService");
	}
	

	public static IGBAService asInterface(IBinder obj){
		if (obj == null)
			return null;
		IInterface iin = obj.queryLocalInterface("com.cmcc.proxy.IGBAService");
		if (iin instanceof IGBAService)
			return (IGBAService) iin;

		return new GbaServiceProxy(obj);
	}

	@Override
	public boolean onTransact(int code, Parcel pData, Parcel pReply, int flag)
			throws RemoteException {
		// Codes 1 to 3 map to GBAInitialize, requestKs_NAF and respondChall. The argument order
		// read here must match the order the proxy writes, and unknown codes go to Binder.
		switch (code) {
		case INTERFACE_TRANSACTION:
			pReply.writeString("com.cmcc.proxy.IGBAService");
			return true;
		case 1:
			pData.enforceInterface("com.cmcc.proxy.IGBAService");
			// A nonzero int means force is true.
			boolean force = 0 != pData.readInt();
			IBinder callback = pData.readStrongBinder();
			GBAInitialize(force, GbaRemoteCallback.asInterface(callback));
			pReply.writeNoException();
			return true;
		case 2:
			pData.enforceInterface("com.cmcc.proxy.IGBAService");
			String nafId = pData.readString();
			byte[] certData = pData.createByteArray();
			IBinder ksCallback = pData.readStrongBinder();
			requestKs_NAF(nafId, certData, GbaRemoteCallback.asInterface(ksCallback));
			pReply.writeNoException();
			return true;
		case 3:
			pData.enforceInterface("com.cmcc.proxy.IGBAService");
			String chall = pData.readString();
			IBinder challCallback = pData.readStrongBinder();
			respondChall(chall, GbaRemoteCallback.asInterface(challCallback));
			pReply.writeNoException();
			return true;
		}
		return super.onTransact(code, pData, pReply, flag);
	}
}
