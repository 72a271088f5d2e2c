/*
 * POST variants of AsyncHttpTask that turn their parameters into a UTF-8 request body, either
 * form-encoded from a map or as JSON text.
 */
package jp.co.valvilio.appmarket.common.android;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public abstract class AsyncHttpPostTask extends AsyncHttpTask {
	
	public AsyncHttpPostTask(String serverUrl, Map<String, String> params) throws UnsupportedEncodingException {
		super(serverUrl, HttpMethod.POST, ContentType.FORM_URL_ENCODED, extractMap(params));
	}
	
	public AsyncHttpPostTask(String serverUrl, JSONObject params) throws UnsupportedEncodingException {
		super(serverUrl, HttpMethod.POST, ContentType.JSON, params.toString().getBytes("UTF-8"));
	}


	/**
	 * Joins entries as key=value with & between them, URL-encoding only the values, so {a: "x y"}
	 * gives a=x+y. Pairs follow the map's own iteration order.
	 */
	private static byte[] extractMap(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder sbBody = new StringBuilder();
		Set<String> set = params.keySet();
		for (String key: set) {
			if (sbBody.length() > 0) {
				sbBody.append("&");
			}
			sbBody.append(key).append("=").append(URLEncoder.encode(params.get(key), "UTF-8"));
		}
		return sbBody.toString().getBytes("UTF-8");
	}
}
