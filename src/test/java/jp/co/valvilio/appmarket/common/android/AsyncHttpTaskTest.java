/*
 * Runs the HTTP task classes against a local JDK HttpServer and checks both what the server
 * received and what the task passed to onHttpResponse. The handler records the method,
 * Content-Type and body of the last request in mReceived. It replies "got <path>", with status 404
 * for /missing and 200 for every other path. Each task subclass copies its callback arguments into
 * a shared array, and run waits on the main looper until the status slot is filled.
 */
package jp.co.valvilio.appmarket.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.valvilio.appmarket.MainLooper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncHttpTaskTest {

	private HttpServer mServer;
	private String mUrl;
	private String mReceived;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, and a backlog of 0 asks for the default.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream is = exchange.getRequestBody();
			is.transferTo(body);
			// A GET has no Content-Type and an empty body, so the record ends up as "GET null "
			// with a trailing space.
			mReceived = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body;
			byte[] reply = ("got " + exchange.getRequestURI().getPath()).getBytes("UTF-8");
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		mServer.start();
		// The chosen port is known only once the server is bound, so the URL is built from
		// getAddress.
		mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	@After
	public void stopServer() {
		mServer.stop(0);
	}

	/** Runs the task as a caller does and waits for its answer on the UI thread. */
	private static Object[] run(AsyncHttpTask task, Object[] answer) throws Exception {
		task.execute();
		// The callback runs on the main looper and fills every slot in one go, so once answer[0]
		// is set the other slots are set too.
		MainLooper.idleUntil(() -> answer[0] != null);
		return answer;
	}

	@Test
	public void getFormPostAndJsonPost() throws Exception {
		final Object[] answer = new Object[3];
		run(new AsyncHttpGetTask(mUrl + "/get") {
			@Override
			protected void onHttpResponse(int status, String body, Exception error) {
				answer[0] = status; answer[1] = body; answer[2] = error;
			}
		}, answer);
		assertEquals("GET null ", mReceived);
		assertEquals(200, answer[0]);
		assertEquals("got /get", answer[1]);
		assertNull(answer[2]);

		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("a", "x y");
		form.put("b", "&");
		// Clearing the status slot makes the wait see this request's answer rather than the
		// previous one.
		answer[0] = null;
		run(new AsyncHttpPostTask(mUrl + "/form", form) {
			@Override
			protected void onHttpResponse(int status, String body, Exception error) {
				answer[0] = status; answer[1] = body;
			}
		}, answer);
		// The LinkedHashMap keeps a before b, a space is encoded as "+", and "&" is encoded as
		// "%26".
		assertEquals("POST application/x-www-form-urlencoded; charset=UTF-8 a=x+y&b=%26", mReceived);
		assertEquals("got /form", answer[1]);

		answer[0] = null;
		run(new AsyncHttpPostTask(mUrl + "/missing", new JSONObject().put("k", 1)) {
			@Override
			protected void onHttpResponse(int status, String body, Exception error) {
				answer[0] = status; answer[1] = body;
			}
		}, answer);
		assertEquals("POST application/json; charset=UTF-8 {\"k\":1}", mReceived);
		// A 404 still arrives as a status and a body, not as an error.
		assertEquals(404, answer[0]);
		assertEquals("got /missing", answer[1]);
	}

	@Test
	public void failureReachesSubclass() throws Exception {
		// With the server stopped, the connection fails, and the task reports status 0, a null
		// body and a non-null error.
		mServer.stop(0);
		final Object[] answer = new Object[3];
		run(new AsyncHttpGetTask(mUrl + "/gone") {
			@Override
			protected void onHttpResponse(int status, String body, Exception error) {
				answer[0] = status; answer[1] = body; answer[2] = error;
			}
		}, answer);
		assertEquals(0, answer[0]);
		assertNull(answer[1]);
		assertNotNull(answer[2]);
	}
}
