/*
 * Binder IPC contract for a license check: the caller passes a nonce, an item id and a listener,
 * and the answer comes back later through that listener rather than as a return value.
 * Stub.asInterface returns the local object when the service lives in the same process, and
 * otherwise wraps the binder in Proxy. Proxy packs the arguments into a Parcel, and
 * Stub.onTransact on the service side unpacks them in the same order and calls checkLicense.
 */
package jp.co.valvilio.appmarket.billing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRakutenLicensingService extends IInterface {
	public void checkLicense(long nonce, String itemId, IRakutenLicenseResultListener callback) throws RemoteException;
	
	public static abstract class Stub extends Binder implements IRakutenLicensingService {
		
		private static final String DESCRIPTOR = "jp.co.valvilio.appmarket.billing.IRakutenLicensingService";

		/**
		 * Transaction code shared by Proxy and onTransact, so both sides must use the same value.
		 */
		static final int TRANSACTION_checkLicense = IBinder.FIRST_CALL_TRANSACTION + 0;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}
		
		public static IRakutenLicensingService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IRakutenLicensingService) {
				return (IRakutenLicensingService)iin;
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
			case TRANSACTION_checkLicense: {
				// The reads below must match Proxy's write order exactly (interface token, long,
				// String, binder), so a change on one side must be made on the other.
				data.enforceInterface(DESCRIPTOR);
				long _arg0 = data.readLong();
				String _arg1 = data.readString();
				IRakutenLicenseResultListener _arg2 = IRakutenLicenseResultListener.Stub.asInterface(data.readStrongBinder());
				this.checkLicense(_arg0, _arg1, _arg2);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		
		private static class Proxy implements IRakutenLicensingService {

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
			public void checkLicense(long nonce, String itemId, IRakutenLicenseResultListener callback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(nonce);
					_data.writeString(itemId);
					_data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
					// FLAG_ONEWAY with a null reply Parcel makes this call return without waiting
					// for the service, so results can only arrive through the callback.
					mRemote.transact(Stub.TRANSACTION_checkLicense, _data, null, Binder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}
		
	}

}
