package jp.co.valvilio.appmarket.license;

/**
 * Decides from the licensing service's verified answers whether access is allowed.
 */
public interface Policy {
	
	/**
	 * @param response a response code of LicenseCheckerCallback
	 * @param validUntil the time (msec) until which the server says a LICENSED answer holds, 0 if none
	 */
	public void processServerResponse(int response, long validUntil);
	
	public boolean allowAccess();
}
