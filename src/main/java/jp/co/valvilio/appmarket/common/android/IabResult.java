/*
 * Pairs a billing response code with a message, for the listeners and for JSON output.
 */
package jp.co.valvilio.appmarket.common.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 課金処理の結果: the store's response code (or one of IabHelper's own) and a message.
 */
public class IabResult {
	
	private final int mResponse;
	private final String mMessage;
	
	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}
	
	public boolean isSuccess() {
		// Only code 0 is success; every helper code and every other store code counts as failure.
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}
	
	public JSONObject toJSON() throws JSONException {
		return new JSONObject().put("response", mResponse).put("message", mMessage);
	}
	
	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
