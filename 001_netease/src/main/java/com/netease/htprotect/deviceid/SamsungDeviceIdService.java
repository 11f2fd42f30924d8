/*
 * Binder interface for the service with descriptor
 * com.samsung.android.deviceidservice.IDeviceIdService, exposing one call, getDeviceId, as
 * transaction code 1. asInterface returns an in-process implementation when one is registered
 * under that descriptor. Otherwise it returns a SamsungDeviceIdProxy that writes the interface
 * token, transacts and reads back a string. onTransact is the receiving side; it writes
 * writeNoException before the result, and the proxy's readException expects that header first.
 */
package com.netease.htprotect.deviceid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SamsungDeviceIdService extends IInterface {

    String getDeviceId() throws RemoteException;

    public static abstract class SamsungDeviceIdStub extends Binder implements SamsungDeviceIdService {

        /**
         * A null binder yields null.
         */
        public static SamsungDeviceIdService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface("com.samsung.android.deviceidservice.IDeviceIdService");
            if (iface != null && iface instanceof SamsungDeviceIdService) {
                return (SamsungDeviceIdService) iface;
            }
            return new SamsungDeviceIdProxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.samsung.android.deviceidservice.IDeviceIdService");
                    return true;
                case 1:
                    // Calls whose interface token differs from the descriptor are rejected with
                    // SecurityException before getDeviceId runs.
                    data.enforceInterface("com.samsung.android.deviceidservice.IDeviceIdService");
                    String result = getDeviceId();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static SamsungDeviceIdService getDefaultImpl() {
            return SamsungDeviceIdProxy.defaultImpl;
        }

        static final class SamsungDeviceIdProxy implements SamsungDeviceIdService {
            private IBinder remote;

            public static SamsungDeviceIdService defaultImpl;

            SamsungDeviceIdProxy(IBinder r) {
                this.remote = r;
            }

            public final IBinder asBinder() {
                return this.remote;
            }

            public final String getDeviceId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.samsung.android.deviceidservice.IDeviceIdService");
                    boolean ok = this.remote.transact(1, data, reply, 0);

                    // A false transact result means the remote did not handle code 1; the static
                    // defaultImpl, when set, answers instead.
                    if (!ok && SamsungDeviceIdStub.getDefaultImpl() != null) {
                        return SamsungDeviceIdStub.getDefaultImpl().getDeviceId();
                    }

                    // readException rethrows a remote exception before the string is read.
                    reply.readException();
                    return reply.readString();
                } finally {
                    // The parcels are recycled on every path, including the fallback return.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
