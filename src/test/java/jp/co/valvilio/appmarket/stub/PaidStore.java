package jp.co.valvilio.appmarket.stub;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.valvilio.appmarket.common.android.IabHelper;
import jp.co.valvilio.appmarket.license.util.Base64;

import org.json.JSONObject;

/**
 * Tests only: the store as if paid. Its purchases are signed with a key that the test makes; it
 * owns what pay() has sold until it is consumed.
 */
public class PaidStore extends UnpaidStore {

	public final KeyPair keys;
	/** token: {type, purchase data, signature} */
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();

	public PaidStore(Context context) throws Exception {
		super(context);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();
	}

	public String publicKey() {
		return Base64.encode(keys.getPublic().getEncoded());
	}

	public String sign(String data) throws Exception {
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(keys.getPrivate());
		sig.update(data.getBytes(StandardCharsets.UTF_8));
		return Base64.encode(sig.sign());
	}

	/** The purchase screen's answer when paid, for the screen intent of a buy intent. */
	public Intent pay(Intent screen) {
		try {
			return paid(screen);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private Intent paid(Intent screen) throws Exception {
		String sku = screen.getStringExtra("sku");
		String data = new JSONObject().put("productId", sku).put("purchaseToken", "token-" + sku)
				.put("developerPayload", screen.getStringExtra("developerPayload")).toString();
		String signature = sign(data);
		mOwned.put("token-" + sku, new String[] { screen.getStringExtra("type"), data, signature });
		return new Intent().putExtra(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_OK)
				.putExtra(IabHelper.INAPP_PURCHASE_DATA, data).putExtra(IabHelper.INAPP_DATA_SIGNATURE, signature);
	}

	@Override
	public Bundle getPurchases(String packageName, String type) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] owned : mOwned.values()) {
			if (owned[0].equals(type)) {
				data.add(owned[1]);
				signatures.add(owned[2]);
			}
		}
		Bundle answer = answer(IabHelper.BILLING_RESPONSE_RESULT_OK);
		answer.putStringArrayList(IabHelper.INAPP_PURCHASE_DATA_LIST, data);
		answer.putStringArrayList(IabHelper.INAPP_DATA_SIGNATURE_LIST, signatures);
		return answer;
	}

	@Override
	public int consumePurchase(String packageName, String purchaseToken) {
		return mOwned.remove(purchaseToken) != null ? IabHelper.BILLING_RESPONSE_RESULT_OK : super.consumePurchase(packageName, purchaseToken);
	}

	/** Changes what the store holds of an owned purchase, keeping its signature. */
	public void tamper(String sku) {
		String[] owned = mOwned.get("token-" + sku);
		owned[1] = owned[1].replace(sku, sku + "x");
	}
}
