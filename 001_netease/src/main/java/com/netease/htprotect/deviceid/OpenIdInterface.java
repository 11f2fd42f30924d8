package com.netease.htprotect.deviceid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for the open ID service. Both the descriptor string and transaction code 1 must
 * match what the remote service expects.
 */
public interface OpenIdInterface extends IInterface {
    String getOpenId(String appId, String strAppKey, String reqContent) throws RemoteException;

    abstract class OpenIdStub extends Binder implements OpenIdInterface {

        /**
         * Returns null for a null binder. A binder in the same process yields its local object
         * directly; a remote binder gets a proxy that marshals calls through transact.
         */
        public static OpenIdInterface asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface queryLocalInterface = binder.queryLocalInterface("com.heytap.openid.IOpenID");
            if (queryLocalInterface != null && queryLocalInterface instanceof OpenIdInterface) {
                return (OpenIdInterface) queryLocalInterface;
            }
            return new OpenIdProxy(binder);
        }

        public boolean onTransact(final int n, final Parcel parcel, final Parcel parcel2, final int n2) throws RemoteException {
            // Answers the framework's descriptor query so callers can check which interface this
            // binder implements.
            if (n == INTERFACE_TRANSACTION) {
                parcel2.writeString("com.heytap.openid.IOpenID");
                return true;
            }
            // 事务码 1：getOpenId
            if (n == 1) {
                parcel.enforceInterface("com.heytap.openid.IOpenID");
                // Reads the three strings in the order the proxy writes them: appId, key, then
                // request content. Reordering either side swaps the arguments.
                final String openId = this.getOpenId(parcel.readString(), parcel.readString(), parcel.readString());
                parcel2.writeNoException();
                parcel2.writeString(openId);
                return true;
            }
            return super.onTransact(n, parcel, parcel2, n2);
        }

        public static OpenIdInterface getDefaultImpl() {
            return OpenIdProxy.defaultImpl;
        }

        static final class OpenIdProxy implements OpenIdInterface {
            private IBinder remote;
            public static OpenIdInterface defaultImpl;

            OpenIdProxy(final IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }


            @Override
            public final String getOpenId(final String appId, final String strAppKey, final String reqContent) throws RemoteException {
                final Parcel obtain = Parcel.obtain();
                final Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.heytap.openid.IOpenID");
                    obtain.writeString(appId);
                    obtain.writeString(strAppKey);
                    obtain.writeString(reqContent);
                    // transact returns false when the remote side does not handle the code. Only
                    // then, and only if a default implementation was installed, the call is handed
                    // to it.
                    if (!this.remote.transact(1, obtain, obtain2, 0) && OpenIdStub.getDefaultImpl() != null) {
                        return OpenIdStub.getDefaultImpl().getOpenId(appId, strAppKey, reqContent);
                    }
                    // Rethrows any exception written by the remote side before the result string
                    // is read.
                    obtain2.readException();
                    return obtain2.readString();

                } finally {
                    // Both parcels are recycled on every path, including the early return to the
                    // default implementation.
                    obtain2.recycle();
                    obtain.recycle();


                }
            }
        }

    }
}
