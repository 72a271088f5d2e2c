/*
 * Wraps one purchase: it keeps the raw JSON and its signature, and reads fields from the parsed
 * JSON.
 */
package jp.co.valvilio.appmarket.common.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入情報: the purchase data as the store gave it, its item type and signature.
 */
public class Purchase {
	
	private final String mItemType;
	private final String mOriginalJson;
	private final String mSignature;
	private final JSONObject mData;
	
	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		// Malformed JSON throws here, which IabHelper reports as BAD_RESPONSE.
		mData = new JSONObject(jsonPurchaseInfo);
	}
	
	public String getSku() {
		// optString gives the empty string when the field is missing.
		return mData.optString("productId");
	}
	
	public String getDeveloperPayload() {
		return mData.optString("developerPayload");
	}
	
	String getToken() {
		return mData.optString("purchaseToken");
	}
	
	public JSONObject toJSON() throws JSONException {
		// Re-parses the raw JSON and adds itemType and signature, overwriting any fields of the
		// same name.
		return new JSONObject(mOriginalJson).put("itemType", mItemType).put("signature", mSignature);
	}
	
	@Override
	public String toString() {
		return "Purchase(type:" + mItemType + "): " + mOriginalJson;
	}
}
