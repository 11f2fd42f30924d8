package com.netease.htprotect.deviceid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for a remote service with the descriptor
 * com.asus.msa.SupplementaryDID.IDidAidlInterface, using transaction codes 1, 2 and 3 for
 * isSupported, getOaid and getVaid. asInterface returns a local implementation when the binder
 * lives in this process, and otherwise wraps it in AsusDidAidlProxy. The proxy writes the
 * interface token, calls transact and reads the reply. The stub's onTransact is the receiving side
 * for the same codes, so both sides must agree on the descriptor and the numbering.
 */
public interface AsusDidAidlInterface extends IInterface {

    boolean isSupported() throws RemoteException;

    String getOaid() throws RemoteException;

    String getVaid() throws RemoteException;

    public static abstract class AsusDidAidlStub extends Binder implements AsusDidAidlInterface {

        /**
         * A null binder yields null rather than a proxy.
         */
        public static AsusDidAidlInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface("com.asus.msa.SupplementaryDID.IDidAidlInterface");
            // queryLocalInterface gives a non-null result only for a same-process binder
            // registered under this descriptor; calls then go directly, without parceling.
            if (iface != null && iface instanceof AsusDidAidlInterface) {
                return (AsusDidAidlInterface) iface;
            }
            return new AsusDidAidlProxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String desc = "com.asus.msa.SupplementaryDID.IDidAidlInterface";
            switch (code) {
                // A descriptor query is answered with the descriptor string itself.
                case INTERFACE_TRANSACTION:
                    reply.writeString(desc);
                    return true;
                case 1:
                    // enforceInterface throws SecurityException when the caller's token does not
                    // match the descriptor.
                    data.enforceInterface(desc);
                    boolean result = isSupported();
                    reply.writeNoException();
                    // The boolean travels as an int, 1 for true and 0 for false, matching the
                    // proxy's 0 != readInt().
                    reply.writeInt(result ? 1 : 0);
                    return true;
                case 2:
                    data.enforceInterface(desc);
                    String oaid = getOaid();
                    reply.writeNoException();
                    reply.writeString(oaid);
                    return true;
                case 3:
                    data.enforceInterface(desc);
                    String vaid = getVaid();
                    reply.writeNoException();
                    reply.writeString(vaid);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static AsusDidAidlInterface getDefaultImpl() {
            return AsusDidAidlProxy.defaultImpl;
        }

        static final class AsusDidAidlProxy implements AsusDidAidlInterface {
            private IBinder remote;

            /**
             * Fallback consulted only when transact returns false; while it is null, the proxy
             * reads the reply anyway.
             */
            public static AsusDidAidlInterface defaultImpl;

            AsusDidAidlProxy(IBinder r) {
                this.remote = r;
            }

            public final IBinder asBinder() {
                return this.remote;
            }

            public final boolean isSupported() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.asus.msa.SupplementaryDID.IDidAidlInterface");
                    // transact returns false when the remote side does not handle the code; only
                    // then is defaultImpl tried.
                    boolean ok = remote.transact(1, data, reply, 0);
                    if (!ok && AsusDidAidlStub.getDefaultImpl() != null) {
                        return AsusDidAidlStub.getDefaultImpl().isSupported();
                    }
                    // readException rethrows any exception the remote side wrote ahead of the
                    // result.
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    // Both parcels return to the pool on every path, including the fallback return
                    // and thrown exceptions.
                    reply.recycle();
                    data.recycle();
                }
            }

            public final String getOaid() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.asus.msa.SupplementaryDID.IDidAidlInterface");
                    boolean ok = remote.transact(2, data, reply, 0);
                    if (!ok && AsusDidAidlStub.getDefaultImpl() != null) {
                        return AsusDidAidlStub.getDefaultImpl().getOaid();
                    }

                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public final String getVaid() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.asus.msa.SupplementaryDID.IDidAidlInterface");
                    boolean ok = remote.transact(3, data, reply, 0);
                    if (!ok && AsusDidAidlStub.getDefaultImpl() != null) {
                        return AsusDidAidlStub.getDefaultImpl().getVaid();
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
