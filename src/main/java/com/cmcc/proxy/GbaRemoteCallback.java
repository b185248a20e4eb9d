/*
 * Carries GBA progress events across processes as a binder callback: a local subclass implements
 * onRemoteEvent and receives transaction 1, while asInterface wraps a binder from another process
 * in Proxy, which writes the same three values in the order onTransact reads them.
 */
package com.cmcc.proxy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * callback the gba proxy service answers each step with
 */
public abstract class GbaRemoteCallback extends Binder implements IInterface {
	private static final String DESCRIPTOR = "com.cmcc.proxy.IGBACallback";

	public GbaRemoteCallback() {
		attachInterface(this, DESCRIPTOR);
	}

	public abstract void onRemoteEvent(int cmd, int errorCode, byte[] data) throws RemoteException;

	/**
	 * A null binder gives null; a binder living in this process hands back its own object so calls
	 * stay direct, and any other binder gets a new Proxy.
	 */
	public static GbaRemoteCallback asInterface(IBinder obj) {
		if (obj == null)
			return null;
		IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
		if (iin instanceof GbaRemoteCallback)
			return (GbaRemoteCallback) iin;
		return new Proxy(obj);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	protected boolean onTransact(int code, Parcel pData, Parcel pReply, int flag) throws RemoteException {
		// Only code 1 is handled here; any other code, such as the framework's own, goes on to
		// Binder.
		if (code == 1) {
			pData.enforceInterface(DESCRIPTOR);
			onRemoteEvent(pData.readInt(), pData.readInt(), pData.createByteArray());
			pReply.writeNoException();
			return true;
		}
		return super.onTransact(code, pData, pReply, flag);
	}

	/**
	 * the callback of another process
	 */
	private static final class Proxy extends GbaRemoteCallback {
		private final IBinder remote;

		Proxy(IBinder remote) {
			this.remote = remote;
		}

		@Override
		public IBinder asBinder() {
			return remote;
		}

		@Override
		public void onRemoteEvent(int cmd, int errorCode, byte[] data) throws RemoteException {
			Parcel pData = Parcel.obtain();
			Parcel pReply = Parcel.obtain();
			try {
				pData.writeInterfaceToken(DESCRIPTOR);
				pData.writeInt(cmd);
				pData.writeInt(errorCode);
				pData.writeByteArray(data);
				remote.transact(1, pData, pReply, 0);
				pReply.readException();
			} finally {
				pReply.recycle();
				pData.recycle();
			}
		}
	}
}
