/*
 * Sends one HTTP request off the UI thread with HttpURLConnection, then hands the status and body
 * text, or the failure, to onHttpResponse on the UI thread.
 */
package jp.co.valvilio.appmarket.common.android;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Each instance runs one request: the AsyncTask result array carries status, body and error from
 * the worker thread to onPostExecute.
 */
public abstract class AsyncHttpTask extends AsyncTask<Void, Void, Object[]> {

	public enum HttpMethod { GET, POST }
	
	public enum ContentType {
		FORM_URL_ENCODED("application/x-www-form-urlencoded; charset=UTF-8"),
		JSON("application/json; charset=UTF-8");
		
		public final String HEADER;
		
		private ContentType(String header) {
			this.HEADER = header;
		}
	}
	
	private final String mServerUrl;
	private final HttpMethod mMethod;
	private final ContentType mContentType;
	/**
	 * Sent as given; null or empty means no request body.
	 */
	private final byte[] mBody;
	
	protected AsyncHttpTask(String serverUrl, HttpMethod method, ContentType contentType, byte[] body) {
		mServerUrl = serverUrl;
		mMethod = method;
		mContentType = contentType;
		mBody = body;
	}
	
	/** UIスレッドで結果を受ける。失敗時は error のみ非null */
	protected abstract void onHttpResponse(int status, String body, Exception error);
	
	@Override
	protected Object[] doInBackground(Void... params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(mServerUrl).openConnection();
			conn.setRequestMethod(mMethod.name());
			// A null content type leaves the header unset.
			if (mContentType != null) {
				conn.setRequestProperty("Content-Type", mContentType.HEADER);
			}
			// Output is opened only when there are bytes to send, so an empty array behaves like
			// null.
			if (mBody != null && mBody.length > 0) {
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
				try {
					os.write(mBody);
				} finally {
					os.close();
				}
			}
			int status = conn.getResponseCode();
			// Statuses of 400 and above read the error stream. For example, a 404 gives the
			// server's error page as the body rather than throwing from getInputStream.
			InputStream is = (status < 400) ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The error stream can be null, which leaves the body as the empty string.
			if (is != null) {
				try {
					byte[] buff = new byte[1024 * 8];
					int len;
					while ((len = is.read(buff)) != -1) {
						out.write(buff, 0, len);
					}
				} finally {
					is.close();
				}
			}
			// The body is decoded as UTF-8 whatever charset the response names; error stays null
			// on this path.
			return new Object[] { status, out.toString("UTF-8"), null };
		} catch (Exception e) {
			LogUtil.w(this, e);
			// Any failure, including a malformed URL or an I/O error, gives status 0 and a null
			// body.
			return new Object[] { 0, null, e };
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	@Override
	protected void onPostExecute(Object[] result) {
		// The status was boxed as an Integer in doInBackground, so this cast and unboxing match
		// both result shapes.
		onHttpResponse((Integer) result[0], (String) result[1], (Exception) result[2]);
	}
	
}
