package jp.co.valvilio.appmarket.license;

/**
 * Receives the outcome of LicenseChecker.checkAccess. Also holds the licensing service's response
 * codes and the checker's error codes.
 */
public interface LicenseCheckerCallback {
	
	/** The service's response codes, passed on as the reason of allow and dontAllow. */
	public static final int LICENSED = 0;
	public static final int NOT_LICENSED = 1;
	/** The service could not reach its server. */
	public static final int RETRY = 2;
	
	/** applicationError codes */
	public static final int ERROR_SERVICE_UNAVAILABLE = 1;
	public static final int ERROR_INVALID_PACKAGE_NAME = 2;
	public static final int ERROR_NON_MATCHING_NONCE = 3;

	public void allow(int reason);
	
	public void dontAllow(int reason);
	
	public void applicationError(int errorCode);
}
