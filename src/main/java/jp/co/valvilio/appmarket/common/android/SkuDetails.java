/*
 * Keeps one SKU's details JSON and its productId.
 */
package jp.co.valvilio.appmarket.common.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品情報: an SKU's details as the store gave them.
 */
public class SkuDetails {
	
	private final String mJson;
	private final String mSku;
	
	public SkuDetails(String json) throws JSONException {
		mJson = json;
		// getString throws when productId is missing, so such an entry cannot be built.
		mSku = new JSONObject(json).getString("productId");
	}
	
	String getSku() {
		return mSku;
	}
	
	public JSONObject toJSON() throws JSONException {
		return new JSONObject(mJson);
	}
}
