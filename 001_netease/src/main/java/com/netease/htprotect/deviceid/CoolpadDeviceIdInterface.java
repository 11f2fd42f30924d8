/*
 * Binder glue for a remote device id service. asInterface chooses a local object or a proxy; the
 * proxy writes getOaid's arguments with the service's descriptor and transaction code, and the
 * stub's onTransact reads the same layout on the serving side. Both sides must agree on the
 * descriptor, the code and the order of fields, or the call fails or reads the wrong data.
 */
package com.netease.htprotect.deviceid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the Coolpad device id service; only getOaid, asked for this app's package, is used.
 */
public interface CoolpadDeviceIdInterface extends IInterface {

    String getOaid(String packageName) throws RemoteException;

    public static abstract class CoolpadDeviceIdStub extends Binder implements CoolpadDeviceIdInterface {
        private static final String DESCRIPTOR = "com.coolpad.deviceidsupport.IDeviceIdManager";
        /**
         * Must equal the code the remote service assigns to getOaid; no other code is handled
         * here.
         */
        private static final int TRANSACTION_getOaid = 2;

        /**
         * A same-process binder returns its local object; any other binder gets a proxy. A null
         * binder gives null.
         */
        public static CoolpadDeviceIdInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            // queryLocalInterface returns an object only for a binder in this process, so this
            // branch avoids a needless parcel round trip.
            if (iface != null && iface instanceof CoolpadDeviceIdInterface) {
                return (CoolpadDeviceIdInterface) iface;
            }
            return new CoolpadDeviceIdProxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getOaid:
                    // Throws a SecurityException when the caller's interface token does not match
                    // the descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    String oaid = getOaid(data.readString());
                    // Written before the result, because the proxy calls readException before
                    // readString and expects this marker first.
                    reply.writeNoException();
                    reply.writeString(oaid);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static final class CoolpadDeviceIdProxy implements CoolpadDeviceIdInterface {
            private final IBinder remote;

            CoolpadDeviceIdProxy(IBinder remote) {
                this.remote = remote;
            }

            public final IBinder asBinder() {
                return this.remote;
            }

            public final String getOaid(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    // Flags of 0 make the call synchronous, so it blocks until the remote replies.
                    remote.transact(TRANSACTION_getOaid, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    // Both parcels go back to the pool whether the transaction succeeded or threw.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
