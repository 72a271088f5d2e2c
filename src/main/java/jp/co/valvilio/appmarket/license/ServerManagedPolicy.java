package jp.co.valvilio.appmarket.license;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.GeneralSecurityException;

/**
 * Keeps the last verdict and its validity time, obfuscated, in the app's SharedPreferences. Access
 * is allowed while a LICENSED verdict is valid, also when the service could not answer.
 */
public class ServerManagedPolicy implements Policy {
	
	private static final String PREFS_NAME = "jp.co.valvilio.appmarket.license.ServerManagedPolicy";
	private static final String KEY_LAST_RESPONSE = "lastResponse";
	private static final String KEY_VALID_UNTIL = "validUntil";
	
	private final SharedPreferences mPrefs;
	private final AESObfuscator mObfuscator;
	private int mLastResponse;
	private long mValidUntil;
	
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		mObfuscator = obfuscator;
		try {
			mLastResponse = Integer.parseInt(read(KEY_LAST_RESPONSE));
			mValidUntil = Long.parseLong(read(KEY_VALID_UNTIL));
		} catch (GeneralSecurityException | RuntimeException e) {
			// nothing stored, or stored under another key or changed: no verdict
			mLastResponse = LicenseCheckerCallback.RETRY;
			mValidUntil = 0;
		}
	}

	@Override
	public void processServerResponse(int response, long validUntil) {
		if (response == LicenseCheckerCallback.LICENSED || response == LicenseCheckerCallback.NOT_LICENSED) {
			mLastResponse = response;
			mValidUntil = (response == LicenseCheckerCallback.LICENSED) ? validUntil : 0;
			mPrefs.edit()
					.putString(KEY_LAST_RESPONSE, mObfuscator.obfuscate(String.valueOf(mLastResponse), KEY_LAST_RESPONSE))
					.putString(KEY_VALID_UNTIL, mObfuscator.obfuscate(String.valueOf(mValidUntil), KEY_VALID_UNTIL))
					.commit();
		}
	}

	@Override
	public boolean allowAccess() {
		return mLastResponse == LicenseCheckerCallback.LICENSED && System.currentTimeMillis() <= mValidUntil;
	}
	
	private String read(String key) throws GeneralSecurityException {
		return mObfuscator.unobfuscate(mPrefs.getString(key, null), key);
	}
}
