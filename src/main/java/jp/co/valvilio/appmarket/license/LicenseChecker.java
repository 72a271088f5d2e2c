/*
 * Binds the market package's licensing service once per check, sends it a random nonce and this
 * app's package name, and gets the answer back on a binder listener. The listener unbinds the
 * connection, splits the signed text only when the signature verifies, and checks the response
 * code, nonce and package name against what was sent. It then hands a response code and validity
 * time to the policy, whose allowAccess picks allow or dontAllow. The context, policy and key are
 * shared by all checks, while each check has its own nonce, connection and listener.
 */
package jp.co.valvilio.appmarket.license;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.security.PublicKey;
import java.security.SecureRandom;

import jp.co.valvilio.appmarket.billing.IRakutenLicenseResultListener;
import jp.co.valvilio.appmarket.billing.IRakutenLicensingService;
import jp.co.valvilio.appmarket.common.android.LogUtil;
import jp.co.valvilio.appmarket.license.util.SignatureVerifier;

/**
 * Asks the market's licensing service whether this app is licensed. The service answers with
 * signedData "responseCode|nonce|packageName[|validUntil]" and its SHA1withRSA signature, which
 * must verify against the app's public key; the policy then decides.
 */
public class LicenseChecker {
	
	public static final String SERVICE_ACTION = "jp.co.valvilio.appmarket.billing.CHECK_LICENSE";
	public static final String MARKET_PACKAGE = "jp.co.valvilio.appmarket";
	
	/**
	 * One generator serves every check, so each answer can be matched to the request that carried
	 * its nonce.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	
	private final Context mContext;
	private final Policy mPolicy;
	private final PublicKey mPublicKey;
	
	/**
	 * @param encodedPublicKey base64 of the app's X.509 RSA public key
	 * @throws IllegalArgumentException when the key does not decode
	 */
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
		// Both bindService and unbindService go through this application context, so they always
		// use the same context.
		mContext = context.getApplicationContext();
		mPolicy = policy;
		// The key is decoded once here, so a bad key fails when the checker is built, not on each
		// check.
		mPublicKey = SignatureVerifier.publicKey(encodedPublicKey);
	}
	
	/** Binds the licensing service, asks it with a fresh nonce, and unbinds once answered. */
	public void checkAccess(final LicenseCheckerCallback callback) {
		final long nonce = RANDOM.nextLong();
		Intent intent = new Intent(SERVICE_ACTION);
		// Naming the package pins the check to the market app; on newer Android an implicit intent
		// is refused by bindService.
		intent.setPackage(MARKET_PACKAGE);
		ServiceConnection conn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				IRakutenLicensingService service = IRakutenLicensingService.Stub.asInterface(binder);
				if (service == null) {
					onNullBinding(name);
					return;
				}
				try {
					// The listener carries this connection so it can unbind when the answer
					// arrives. It also carries the nonce so it can compare it with the answer.
					service.checkLicense(nonce, mContext.getPackageName(), new ResultListener(this, nonce, callback));
				} catch (RemoteException e) {
					LogUtil.w(LicenseChecker.this, e);
					// No answer will come after a failed call, so the connection is released here.
					mContext.unbindService(this);
					callback.applicationError(LicenseCheckerCallback.ERROR_SERVICE_UNAVAILABLE);
				}
			}
			
			@Override
			public void onNullBinding(ComponentName name) {
				// Android still keeps the binding when onBind returned null, so it is released
				// before the error is reported.
				mContext.unbindService(this);
				callback.applicationError(LicenseCheckerCallback.ERROR_SERVICE_UNAVAILABLE);
			}
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		if (!mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
			callback.applicationError(LicenseCheckerCallback.ERROR_SERVICE_UNAVAILABLE);
		}
	}
	
	private class ResultListener extends IRakutenLicenseResultListener.Stub {
		
		private final ServiceConnection mConn;
		private final long mNonce;
		private final LicenseCheckerCallback mCallback;
		
		ResultListener(ServiceConnection conn, long nonce, LicenseCheckerCallback callback) {
			mConn = conn;
			mNonce = nonce;
			mCallback = callback;
		}

		@Override
		public void verifyLicense(int responseCode, String signedData, String signature) {
			mContext.unbindService(mConn);
			// When the signature does not verify, the empty array skips the field checks, and the
			// policy sees NOT_LICENSED with validUntil 0.
			String[] fields = SignatureVerifier.verifies(mPublicKey, signedData, signature) ? signedData.split("\\|") : new String[0];
			int response = LicenseCheckerCallback.NOT_LICENSED;
			long validUntil = 0;
			// Example: responseCode 0 and signedData "0|42|app.pkg|5000", with nonce 42 and
			// package app.pkg, give response 0 and validUntil 5000. If the first field differs
			// from responseCode, the answer falls back to NOT_LICENSED with no error callback.
			if (fields.length >= 3 && fields[0].equals(String.valueOf(responseCode))) {
				// A nonce or package mismatch ends the check with applicationError, and the policy
				// is not consulted.
				if (!fields[1].equals(String.valueOf(mNonce))) {
					mCallback.applicationError(LicenseCheckerCallback.ERROR_NON_MATCHING_NONCE);
					return;
				}
				if (!fields[2].equals(mContext.getPackageName())) {
					mCallback.applicationError(LicenseCheckerCallback.ERROR_INVALID_PACKAGE_NAME);
					return;
				}
				response = responseCode;
				validUntil = (fields.length > 3) ? Long.parseLong(fields[3]) : 0;
			}
			mPolicy.processServerResponse(response, validUntil);
			if (mPolicy.allowAccess()) {
				// The reason passed on is this answer's code, not the policy's stored verdict.
				// With ServerManagedPolicy, for instance, a RETRY answer can still reach allow.
				mCallback.allow(response);
			} else {
				mCallback.dontAllow(response);
			}
		}
	}
}
