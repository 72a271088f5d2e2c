/*
 * Stand-in for the app market's licensing service, which is not here. It always refuses: every
 * checkLicense is answered NOT_LICENSED through the listener. It has no private key and signs
 * nothing, so its answers never verify either.
 */
package jp.co.valvilio.appmarket.stub;

import android.os.RemoteException;

import jp.co.valvilio.appmarket.billing.IRakutenLicenseResultListener;
import jp.co.valvilio.appmarket.billing.IRakutenLicensingService;
import jp.co.valvilio.appmarket.license.LicenseCheckerCallback;

public class RefusingLicensingService extends IRakutenLicensingService.Stub {

	@Override
	public void checkLicense(long nonce, String itemId, IRakutenLicenseResultListener callback) throws RemoteException {
		int code = LicenseCheckerCallback.NOT_LICENSED;
		callback.verifyLicense(code, code + "|" + nonce + "|" + itemId, null);
	}
}
