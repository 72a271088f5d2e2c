package jp.co.valvilio.appmarket.license;

/**
 * Allows only on a LICENSED answer to the current check; nothing is kept across instances.
 */
public class StrictPolicy implements Policy {
	
	private int mLastResponse = LicenseCheckerCallback.RETRY;

	@Override
	public void processServerResponse(int response, long validUntil) {
		mLastResponse = response;
	}

	@Override
	public boolean allowAccess() {
		return mLastResponse == LicenseCheckerCallback.LICENSED;
	}
}
