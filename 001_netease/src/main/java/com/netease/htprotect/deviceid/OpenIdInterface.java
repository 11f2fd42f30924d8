/*
 * Defines the binder contract for the open-ID service: one call, getOpenId, which takes three
 * strings and returns one. asInterface picks between a same-process implementation and
 * OpenIdProxy. The proxy packs the arguments into a Parcel for transaction code 1, and
 * OpenIdStub's onTransact unpacks the same layout on the receiving side. Both ends must write and
 * read the interface token and the strings in the same order.
 */
package com.netease.htprotect.deviceid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OpenIdInterface extends IInterface {
    String getOpenId(String appId, String strAppKey, String reqContent) throws RemoteException;

    abstract class OpenIdStub extends Binder implements OpenIdInterface {

        /**
         * A null binder yields null, which callers must check before use.
         */
        public static OpenIdInterface asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface queryLocalInterface = binder.queryLocalInterface("com.heytap.openid.IOpenID");
            // A local object under the descriptor means the same process, so calls go direct
            // without parceling.
            if (queryLocalInterface != null && queryLocalInterface instanceof OpenIdInterface) {
                return (OpenIdInterface) queryLocalInterface;
            }
            return new OpenIdProxy(binder);
        }

        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            // Answers the framework's descriptor query with the same token the proxy writes.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString("com.heytap.openid.IOpenID");
                return true;
            }
            // 事务码 1：getOpenId
            if (code == 1) {
                data.enforceInterface("com.heytap.openid.IOpenID");
                // Reads appId, key and request content in the order the proxy writes them.
                final String openId = this.getOpenId(data.readString(), data.readString(), data.readString());
                reply.writeNoException();
                reply.writeString(openId);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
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
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.heytap.openid.IOpenID");
                    data.writeString(appId);
                    data.writeString(strAppKey);
                    data.writeString(reqContent);
                    // When the remote side does not handle code 1 and defaultImpl is set, the call
                    // goes to defaultImpl instead.
                    if (!this.remote.transact(1, data, reply, 0) && OpenIdStub.getDefaultImpl() != null) {
                        return OpenIdStub.getDefaultImpl().getOpenId(appId, strAppKey, reqContent);
                    }
                    // Rethrows any exception the service reported, before the result string is
                    // read.
                    reply.readException();
                    return reply.readString();

                } finally {
                    // Both parcels come from the shared pool and go back on every path.
                    reply.recycle();
                    data.recycle();


                }
            }
        }

    }
}
