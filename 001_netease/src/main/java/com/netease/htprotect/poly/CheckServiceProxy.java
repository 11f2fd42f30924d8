package com.netease.htprotect.poly;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each call writes the interface token, then transacts with a fixed code that the remote side must
 * map to the same method.
 */
public final class CheckServiceProxy implements CheckService {

    private IBinder remote = null;

    public CheckServiceProxy(IBinder iBinder) {
        this.remote = iBinder;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    @Override
    public int checkResult() throws RemoteException {
        Parcel localData = Parcel.obtain();
        Parcel localReply = Parcel.obtain();

        try {
            localData.writeInterfaceToken(mcStub.getDecryptor());
            remote.transact(1, localData, localReply, 0);
            // Rethrows an exception reported by the remote side before the int result is read.
            localReply.readException();
            return localReply.readInt();
        } finally {
            // Recycled in finally so both parcels are released even when transact or readException
            // throws.
            localReply.recycle();
            localData.recycle();
        }
    }

    @Override
    public void check() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(mcStub.getDecryptor());
            // Flag 0 makes the call block until the reply arrives.
            remote.transact(2, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

}
