package com.netease.htprotect.rootcheck;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of a remote root check service
 * 
 */
public interface IRootCheck extends IInterface {

	boolean isRooted() throws RemoteException;

	void triggerCheck() throws RemoteException;

	/**
	 * Service-side base; subclasses supply isRooted and triggerCheck.
	 */
	abstract class RootCheckStub extends Binder implements IRootCheck {

		/**
		 * From aosp source code: IBinder.h: whenever an interface uses this, it
		 * should be normally the first part of a transaction like this:
		 * 
		 * data.writeInterfaceToken(Foo::getInterfaceDescriptor());
		 */
		private static final String DESCRIPTOR = "com.netease.htprotect.bundle.IRootCheckInterface";

		/**
		 * Cast a Binder object into an IRootCheck interface, generating a proxy
		 * if needed.
		 */
		public static IRootCheck asInterface(IBinder obj) {
			// A binder from the same process is returned as the local object. A remote one gets a
			// proxy that marshals calls through transact.
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IRootCheck))) {
				return ((IRootCheck) iin);
			}
			return new RootCheckProxy(obj);
		}

		/**
		 * Construct the stub at attach it to the interface.
		 */
		public RootCheckStub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_isRooted: {
				// Calls whose first token is not DESCRIPTOR are rejected. The proxy writes this
				// token first.
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isRooted();
				reply.writeNoException();
				// The boolean travels as an int, and the proxy reads any nonzero value as true.
				reply.writeInt((_result ? 1 : 0));
				return true;
			}
			case TRANSACTION_triggerCheck: {
				data.enforceInterface(DESCRIPTOR);
				this.triggerCheck();
				reply.writeNoException();
				return true;
			}
			}
			// Unknown codes fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Both sides must use the same codes, so adding or reordering them changes the protocol.
		 */
		static final int TRANSACTION_isRooted = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_triggerCheck = (IBinder.FIRST_CALL_TRANSACTION + 1);

		/**
		 * A proxy which delegates all commands to the binder.
		 */
		private static class RootCheckProxy implements IRootCheck {
			private IBinder remote;

			RootCheckProxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public boolean isRooted() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				// Both parcels go back to the pool in finally, even when transact throws.
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_isRooted, _data, _reply, 0);
					// Rethrows an exception written by the service. It must be read before the
					// result int.
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void triggerCheck() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_triggerCheck, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
