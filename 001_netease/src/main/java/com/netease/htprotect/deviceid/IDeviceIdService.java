/*
 * Binder interface for a remote device-id service, in the usual stub/proxy shape. asInterface
 * returns the in-process implementation when the binder already carries one; otherwise it wraps
 * the binder in DeviceIdProxy, whose getDeviceId marshals transaction 1. DeviceIdStub.onTransact
 * is the receiving side for the same code and descriptor.
 */
package com.netease.htprotect.deviceid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDeviceIdService extends IInterface {

    /**
     * The only call. Both proxy and stub map it to transaction code 1.
     */
    String getDeviceId() throws RemoteException;

    public abstract class DeviceIdStub extends Binder implements IDeviceIdService {
        public static IDeviceIdService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Yields an object only when the binder lives in this process and was registered under
            // this descriptor; a remote binder gets a proxy.
            IInterface query = binder.queryLocalInterface("com.zui.deviceidservice.IDeviceidInterface");
            if (query == null || !(query instanceof IDeviceIdService)) {
                return new DeviceIdProxy(binder);
            }
            return (IDeviceIdService)query;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = "com.zui.deviceidservice.IDeviceidInterface";
            switch (code) {
                case 1:
                    // enforceInterface throws SecurityException when the caller wrote a different
                    // token, so getDeviceId never runs for a mismatched request.
                    data.enforceInterface(descriptor);
                    String _result = getDeviceId();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                // Lets remote clients ask which descriptor this binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static IDeviceIdService getDefaultImpl() {
            return DeviceIdProxy.sDefaultImpl;
        }

        static final class DeviceIdProxy implements IDeviceIdService {

            public static IDeviceIdService sDefaultImpl;
            private IBinder remote;

            DeviceIdProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final String getDeviceId() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
                    // transact returns false when the remote side does not handle code 1. Only
                    // then, and only if a default implementation is registered, is the call handed
                    // to it instead of reading the reply.
                    if (!this.remote.transact(1, data, reply, 0) && DeviceIdStub.getDefaultImpl() != null) {
                        return DeviceIdStub.getDefaultImpl().getDeviceId();
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    // Recycled in finally so both parcels go back to the pool on every path,
                    // including the early return above.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

    }
}
