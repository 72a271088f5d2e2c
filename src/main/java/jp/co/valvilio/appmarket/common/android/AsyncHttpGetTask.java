/*
 * GET variant of AsyncHttpTask that sends no content type and an empty body.
 */
package jp.co.valvilio.appmarket.common.android;

import java.io.UnsupportedEncodingException;

public abstract class AsyncHttpGetTask extends AsyncHttpTask {

	public AsyncHttpGetTask(String serverUrl) throws UnsupportedEncodingException {
		super(serverUrl, HttpMethod.GET, null, new byte[0]);
	}

}
