/*
 * Serves the check calls both in-process and over IPC. onTransact maps code 1 to checkResult and
 * code 2 to check, both native, after verifying the getDecryptor token. The constructor
 * initialises the shared Protector and then attaches itself under that same token.
 */
package com.netease.htprotect.poly;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.netease.htprotect.core.Protector;
import com.netease.htprotect.core.ProtectorImpl;

public class mcStub extends Binder implements CheckService {
    /**
     * Static, so each new stub replaces the Protector that all instances see.
     */
    private static volatile Protector protector;
    private Context appContext;

    public static native String getDecryptor();

    public mcStub(Context context) {
        this.appContext = context.getApplicationContext();
        protector = new ProtectorImpl();
        protector.init(this.appContext);
        // Registering the token lets queryLocalInterface in asInterface return this object within
        // the same process.
        this.attachInterface(this, getDecryptor());
    }

    public static CheckService asInterface(IBinder obj) {
        if(obj == null) {
            return null;
        } else {
            IInterface iin = obj.queryLocalInterface(getDecryptor());
            // A local match is used directly; any other binder is wrapped in a CheckServiceProxy
            // that sends transactions.
            return iin != null && iin instanceof CheckService? (CheckService)iin: new CheckServiceProxy(obj);
        }
    }

    public IBinder asBinder() {
        return this;
    }

    @Override
    public native void check() throws RemoteException;

    @Override
    public native int checkResult() throws RemoteException;

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        int _result;
        switch(code) {
            case 1:
                // enforceInterface rejects a parcel whose token differs from getDecryptor's.
                data.enforceInterface(getDecryptor());
                _result = this.checkResult();
                // The no-exception marker precedes the result, so a reader sees the status before
                // the int.
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            case 2:
                data.enforceInterface(getDecryptor());
                this.check();
                reply.writeNoException();
                return true;
            case INTERFACE_TRANSACTION:
                reply.writeString(getDecryptor());
                return true;
            default:
                // Unknown codes fall back to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
        }
    }
}
