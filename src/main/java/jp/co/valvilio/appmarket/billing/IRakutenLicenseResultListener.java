/*
 * Declares the binder callback through which the license service hands back a license answer: a
 * response code plus signed data and its signature. Stub is the receiving side that an app
 * implements; Proxy is what the service uses to send to it. The call is one-way, so the sender
 * does not wait and no reply or remote exception comes back.
 */
package jp.co.valvilio.appmarket.billing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which the license service answers a checkLicense call.
 */
public interface IRakutenLicenseResultListener extends IInterface {
	/**
	 * The three values arrive in this order and are passed on as they were sent; nothing here
	 * checks the signature.
	 */
	public void verifyLicense(int responseCode, String signedData, String signature) throws RemoteException;
	
	public static abstract class Stub extends Binder implements IRakutenLicenseResultListener {
		
		private static final String DESCRIPTOR = "jp.co.valvilio.appmarket.billing.IRakutenLicenseResultListener";

		/**
		 * The only call of this interface, at the first user transaction code.
		 */
		static final int TRANSACTION_verifyLicense = IBinder.FIRST_CALL_TRANSACTION + 0;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}
		
		public static IRakutenLicenseResultListener asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IRakutenLicenseResultListener) {
				return (IRakutenLicenseResultListener)iin;
			}
			return new Proxy(binder);
		}
		
		public IBinder asBinder() {
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			// Reads the int and then the two strings, in the order Proxy.verifyLicense writes
			// them.
			case TRANSACTION_verifyLicense: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0 = data.readInt();
				String _arg1 = data.readString();
				String _arg2 = data.readString();
				this.verifyLicense(_arg0, _arg1, _arg2);
				// No reply is written because the call is sent one-way and the reply parcel is not
				// awaited.
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		
		private static class Proxy implements IRakutenLicenseResultListener {

			private IBinder mRemote;
			
			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}
			
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
			
			@Override
			public void verifyLicense(int responseCode, String signedData, String signature) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(responseCode);
					_data.writeString(signedData);
					_data.writeString(signature);
					// FLAG_ONEWAY with a null reply parcel returns as soon as the data is queued,
					// so only a failure to deliver can reach the caller.
					mRemote.transact(Stub.TRANSACTION_verifyLicense, _data, null, Binder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}
		
	}

}
