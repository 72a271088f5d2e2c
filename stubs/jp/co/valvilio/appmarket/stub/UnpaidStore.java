/*
 * Stand-in for the app market's store (its in-app billing service), which is not here. It answers
 * unpaid: it sells from the catalogue that whoever installs it gives, owns nothing, and its purchase
 * screen (StorePurchaseActivity) always answers RESULT_CANCELED, so no payment is ever made.
 */
package jp.co.valvilio.appmarket.stub;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.valvilio.appmarket.billing.IRakutenBillingService;
import jp.co.valvilio.appmarket.common.android.IabHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Items added by add() are the only catalogue that getSkuDetails and getBuyIntent read, and both
 * skip or refuse a sku whose stored type differs from the type asked for; getPurchases always
 * answers empty lists, and PaidStore overrides it and consumePurchase.
 */
public class UnpaidStore extends IRakutenBillingService.Stub {

	private final Context mContext;
	private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<String, JSONObject>();

	public UnpaidStore(Context context) {
		mContext = context;
	}

	/** Puts an item in the catalogue. */
	public UnpaidStore add(String sku, String type, String title, String price) throws JSONException {
		mCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", type).put("title", title).put("price", price));
		return this;
	}

	@Override
	public int isBillingSupported(String packageName, String type) {
		return IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public Bundle getSkuDetails(String packageName, String type, List<String> skus) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus) {
			JSONObject item = mCatalogue.get(sku);
			if (item != null && type.equals(item.optString("type"))) {
				details.add(item.toString());
			}
		}
		Bundle answer = answer(IabHelper.BILLING_RESPONSE_RESULT_OK);
		answer.putStringArrayList(IabHelper.DETAILS_LIST, details);
		return answer;
	}

	@Override
	public Bundle getPurchases(String packageName, String type) {
		Bundle answer = answer(IabHelper.BILLING_RESPONSE_RESULT_OK);
		answer.putStringArrayList(IabHelper.INAPP_PURCHASE_DATA_LIST, new ArrayList<String>());
		answer.putStringArrayList(IabHelper.INAPP_DATA_SIGNATURE_LIST, new ArrayList<String>());
		return answer;
	}

	@Override
	public Bundle getBuyIntent(String packageName, String sku, String type, String developerPayload) {
		JSONObject item = mCatalogue.get(sku);
		if (item == null || !type.equals(item.optString("type"))) {
			return answer(IabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
		}
		Intent screen = new Intent(mContext, StorePurchaseActivity.class)
				.putExtra("sku", sku).putExtra("type", type).putExtra("developerPayload", developerPayload);
		Bundle answer = answer(IabHelper.BILLING_RESPONSE_RESULT_OK);
		answer.putParcelable(IabHelper.BUY_INTENT, PendingIntent.getActivity(mContext, 0, screen,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return answer;
	}

	@Override
	public int consumePurchase(String packageName, String purchaseToken) {
		return IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
	}

	protected static Bundle answer(int response) {
		Bundle answer = new Bundle();
		answer.putInt(IabHelper.RESPONSE_CODE, response);
		return answer;
	}
}
