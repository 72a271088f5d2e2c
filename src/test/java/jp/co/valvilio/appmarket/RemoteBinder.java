package jp.co.valvilio.appmarket;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A service's binder as another process sees it: it has no local interface, so callers go through
 * the interface's Proxy and Parcels.
 */
public class RemoteBinder extends Binder {

	private final Binder mService;

	public RemoteBinder(Binder service) {
		mService = service;
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		return mService.transact(code, data, reply, flags);
	}
}
