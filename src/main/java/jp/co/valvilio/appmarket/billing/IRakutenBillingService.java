/*
 * Declares the binder contract for the market's billing service and carries both of its sides. A
 * client turns the service's IBinder into this interface through Stub.asInterface. In another
 * process that yields a Proxy, which writes each call into a Parcel under a numbered transaction
 * code. The service side subclasses Stub, whose onTransact reads the arguments back in the same
 * order and calls the matching method. So the transaction codes and the order in which arguments
 * are written must stay the same in Proxy, Stub and the service it talks to.
 */
package jp.co.valvilio.appmarket.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.function.Function;

/**
 * Binder interface of the market's in-app billing service. Item types are "inapp" and "subs";
 * every answer carries the store's response code (under RESPONSE_CODE in a Bundle).
 */
public interface IRakutenBillingService extends IInterface {
	/**
	 * Returns the store's response code directly rather than in a Bundle; IabHelper treats 0 as
	 * supported for the given item type.
	 */
	public int isBillingSupported(String packageName, String type) throws RemoteException;
	
	/** DETAILS_LIST: the JSON details of the listed SKUs that the store knows */
	public Bundle getSkuDetails(String packageName, String type, List<String> skus) throws RemoteException;
	
	/** INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST: the owned purchases of the type */
	public Bundle getPurchases(String packageName, String type) throws RemoteException;
	
	/** BUY_INTENT: the PendingIntent of the store's purchase screen */
	public Bundle getBuyIntent(String packageName, String sku, String type, String developerPayload) throws RemoteException;
	
	/**
	 * Returns the store's response code for consuming the purchase named by its token; 0 means the
	 * item was consumed.
	 */
	public int consumePurchase(String packageName, String purchaseToken) throws RemoteException;
	
	public static abstract class Stub extends Binder implements IRakutenBillingService {
		
		/**
		 * The interface token is written at the head of every request and checked by
		 * enforceInterface, so both sides must use this exact string.
		 */
		private static final String DESCRIPTOR = "jp.co.valvilio.appmarket.billing.IRakutenBillingService";

		/**
		 * The codes are positional offsets from FIRST_CALL_TRANSACTION (0 to 4); renumbering one
		 * breaks calls against a service built with the old numbers.
		 */
		static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;

		public Stub() {
			// Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
			// callers in the same process skip parceling.
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * A null binder gives null rather than a Proxy.
		 */
		public static IRakutenBillingService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
			// A local implementation is returned as is, so its methods run directly on the
			// caller's thread.
			if (iin != null && iin instanceof IRakutenBillingService) {
				return (IRakutenBillingService)iin;
			}
			// Any other binder belongs to another process and is wrapped, so each call becomes a
			// synchronous transact.
			return new Proxy(binder);
		}
		
		public IBinder asBinder() {
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			// Answers the framework's descriptor query for this binder.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_isBillingSupported:
				data.enforceInterface(DESCRIPTOR);
				// The no-exception header precedes the value because Proxy.call runs readException
				// before reading the result.
				reply.writeNoException();
				reply.writeInt(this.isBillingSupported(data.readString(), data.readString()));
				return true;
			case TRANSACTION_getSkuDetails:
				data.enforceInterface(DESCRIPTOR);
				// Arguments are read in the order Proxy.call writes them: the two strings first,
				// then the SKU list.
				Bundle details = this.getSkuDetails(data.readString(), data.readString(), data.createStringArrayList());
				reply.writeNoException();
				reply.writeBundle(details);
				return true;
			case TRANSACTION_getPurchases:
				data.enforceInterface(DESCRIPTOR);
				Bundle purchases = this.getPurchases(data.readString(), data.readString());
				reply.writeNoException();
				reply.writeBundle(purchases);
				return true;
			case TRANSACTION_getBuyIntent:
				data.enforceInterface(DESCRIPTOR);
				Bundle buyIntent = this.getBuyIntent(data.readString(), data.readString(), data.readString(), data.readString());
				reply.writeNoException();
				reply.writeBundle(buyIntent);
				return true;
			case TRANSACTION_consumePurchase:
				data.enforceInterface(DESCRIPTOR);
				int response = this.consumePurchase(data.readString(), data.readString());
				reply.writeNoException();
				reply.writeInt(response);
				return true;
			}
			// Unknown codes go to Binder's default handling, which covers the framework's own
			// transactions.
			return super.onTransact(code, data, reply, flags);
		}

		
		private static class Proxy implements IRakutenBillingService {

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
			
			/** Sends the strings (and the list, when not null) and reads the reply. */
			private <T> T call(int code, Function<Parcel, T> read, List<String> list, String... args) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					// Must come first so the receiving Stub's enforceInterface accepts the parcel.
					_data.writeInterfaceToken(DESCRIPTOR);
					for (String arg : args) {
						_data.writeString(arg);
					}
					if (list != null) {
						_data.writeStringList(list);
					}
					// Flag 0 makes the call wait for the reply.
					mRemote.transact(code, _data, _reply, 0);
					// Rethrows an exception that the remote side wrote into the reply, before the
					// result is read.
					_reply.readException();
					return read.apply(_reply);
				} finally {
					// Both parcels come from the pool and are returned in finally, even when
					// transact or reading throws.
					_reply.recycle();
					_data.recycle();
				}
			}
			
			@Override
			public int isBillingSupported(String packageName, String type) throws RemoteException {
				return call(Stub.TRANSACTION_isBillingSupported, Parcel::readInt, null, packageName, type);
			}
			
			@Override
			public Bundle getSkuDetails(String packageName, String type, List<String> skus) throws RemoteException {
				// The SKU list is the only call argument sent after the strings, matching the
				// Stub's createStringArrayList.
				return call(Stub.TRANSACTION_getSkuDetails, Parcel::readBundle, skus, packageName, type);
			}
			
			@Override
			public Bundle getPurchases(String packageName, String type) throws RemoteException {
				return call(Stub.TRANSACTION_getPurchases, Parcel::readBundle, null, packageName, type);
			}
			
			@Override
			public Bundle getBuyIntent(String packageName, String sku, String type, String developerPayload) throws RemoteException {
				return call(Stub.TRANSACTION_getBuyIntent, Parcel::readBundle, null, packageName, sku, type, developerPayload);
			}
			
			@Override
			public int consumePurchase(String packageName, String purchaseToken) throws RemoteException {
				return call(Stub.TRANSACTION_consumePurchase, Parcel::readInt, null, packageName, purchaseToken);
			}
		}
		
	}

}
