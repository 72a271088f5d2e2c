/*
 * Collects verified purchases and SKU details keyed by SKU, for the listener and for JSON output.
 */
package jp.co.valvilio.appmarket.common.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有アイテムと商品情報: the verified owned purchases and the details that the store gave.
 */
public class Inventory {
	
	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
	
	void addSkuDetails(SkuDetails details) {
		// Keyed by productId, so a later entry for the same SKU replaces the earlier one.
		mSkuMap.put(details.getSku(), details);
	}
	
	void addPurchase(Purchase purchase) {
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
	
	public List<Purchase> getAllPurchases() {
		// Returns a new list, so changing it does not touch the inventory.
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}
	
	public Map<String, SkuDetails> getSkuMap() {
		// Returns the live map itself, not a copy.
		return mSkuMap;
	}
	
	public JSONObject toJSON() throws JSONException {
		JSONArray purchases = new JSONArray();
		for (Purchase purchase : mPurchaseMap.values()) {
			purchases.put(purchase.toJSON());
		}
		JSONObject details = new JSONObject();
		for (SkuDetails sku : mSkuMap.values()) {
			details.put(sku.getSku(), sku.toJSON());
		}
		return new JSONObject().put("purchases", purchases).put("skuDetails", details);
	}
}
