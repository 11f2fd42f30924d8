/*
 * Binder glue for the MSA device id service, laid out like the Coolpad interface except that
 * getOaid sends no arguments. The proxy writes only the interface token, and the stub reads only
 * the token before answering. The descriptor and transaction code must match the remote service
 * exactly.
 */
package com.netease.htprotect.deviceid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the MSA device id service; only getOaid is used.
 */
public interface MsaIdInterface extends IInterface {

    String getOaid() throws RemoteException;

    public static abstract class MsaIdInterfaceStub extends Binder implements MsaIdInterface {
        private static final String DESCRIPTOR = "com.bun.lib.MsaIdInterface";
        /**
         * Must equal the code the remote assigns to getOaid; any other code goes to Binder's
         * default handling.
         */
        private static final int TRANSACTION_getOaid = 3;

        /**
         * A same-process binder returns its local object; any other binder gets a proxy. A null
         * binder gives null.
         */
        public static MsaIdInterface asInterface(IBinder obj) {
            // A null binder, for example from a timed-out connection, gives null rather than a
            // proxy.
            if (obj == null) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof MsaIdInterface) {
                return (MsaIdInterface) iface;
            }
            return new MsaIdInterfaceProxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getOaid:
                    // Rejects a call whose token differs from the descriptor by throwing a
                    // SecurityException.
                    data.enforceInterface(DESCRIPTOR);
                    String oaid = getOaid();
                    reply.writeNoException();
                    reply.writeString(oaid);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static final class MsaIdInterfaceProxy implements MsaIdInterface {
            private final IBinder remote;

            MsaIdInterfaceProxy(IBinder remote) {
                this.remote = remote;
            }

            public final IBinder asBinder() {
                return this.remote;
            }

            public final String getOaid() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Synchronous: it blocks until the reply arrives, and readException then
                    // rethrows any error the remote reported.
                    remote.transact(TRANSACTION_getOaid, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    // Recycled in finally, so both parcels return to the pool even when transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
