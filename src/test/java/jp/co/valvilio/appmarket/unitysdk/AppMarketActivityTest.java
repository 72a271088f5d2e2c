package jp.co.valvilio.appmarket.unitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.IBinder;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import jp.co.valvilio.appmarket.MainLooper;
import jp.co.valvilio.appmarket.common.android.IabHelper;
import jp.co.valvilio.appmarket.common.android.LogUtil;
import jp.co.valvilio.appmarket.stub.PaidStore;
import jp.co.valvilio.appmarket.stub.UnpaidStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The activity as Android starts it and the game's scripts call it (through UnityHostExample). */
@RunWith(RobolectricTestRunner.class)
public class AppMarketActivityTest {

	/**
	 * Replaced by each start(), so calls go to the most recently launched activity.
	 */
	private UnityHostExample mHost;
	private PaidStore mPaid;
	private UnpaidStore mUnpaid;

	@Before
	public void setUp() throws Exception {
		// Both stores sell the same two items, so a test can pick either one. setUp always uses
		// PaidStore's key, even when the unpaid store is bound.
		mPaid = new PaidStore(RuntimeEnvironment.getApplication());
		mPaid.add("gem", IabHelper.ITEM_TYPE_INAPP, "Gem", "100").add("club", IabHelper.ITEM_TYPE_SUBS, "Club", "500");
		mUnpaid = new UnpaidStore(RuntimeEnvironment.getApplication());
		mUnpaid.add("gem", IabHelper.ITEM_TYPE_INAPP, "Gem", "100").add("club", IabHelper.ITEM_TYPE_SUBS, "Club", "500");
	}

	/** Launches with the store, calls setUp with the store's key, then the calls; gives the last answer. */
	private List<String> start(IBinder store, String... calls) throws Exception {
		mHost = new UnityHostExample();
		mHost.launch(store);
		// "Obj Msg" names the game object and method that answers go to; call() relies on that
		// prefix.
		List<String> answer = call("setUp " + mPaid.publicKey() + " Obj Msg");
		for (String line : calls) {
			answer = call(line);
		}
		return answer;
	}

	/** The answer's messages without the "Obj.Msg " that UnitySendMessage names. */
	private List<String> call(String line) throws Exception {
		List<String> answer = new ArrayList<String>();
		for (String message : mHost.call(line)) {
			// For example, "Obj.Msg setUp:1" becomes "setUp:1".
			answer.add(message.substring("Obj.Msg ".length()));
		}
		return answer;
	}

	/** The answer's packets joined. */
	private static JSONArray body(List<String> answer) throws Exception {
		// Skips the header at index 0; ["setUp:1", "[]"] gives an empty array.
		return new JSONArray(String.join("", answer.subList(1, answer.size())));
	}

	private static int response(List<String> answer) throws Exception {
		return body(answer).getJSONObject(0).getInt("response");
	}

	@Test
	public void launchBindsLicensingAndHandsOutInstance() throws Exception {
		mHost = new UnityHostExample();
		mHost.launch(null);
		assertSame(mHost.activity, AppMarketActivity.getInstance());
		// With null no store is registered, so only the licensing connection exists.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}

	@Test
	public void setUpAnswersEmptyAndNullGameObjectNothing() throws Exception {
		List<String> answer = start(null);
		assertEquals("setUp:1", answer.get(0));
		assertEquals(0, body(answer).length());
		// A null game object produces no message at all, so the answer is empty.
		assertTrue(mHost.call("setUp key null Msg").isEmpty());
	}

	@Test
	public void runningAsDebugTurnsOnLogs() throws Exception {
		start(mUnpaid);
		// Nothing is logged under LogUtil.tag until setRunningAsDebug is called.
		assertTrue(ShadowLog.getLogsForTag(LogUtil.tag).isEmpty());
		call("setRunningAsDebug");
		call("initBilling");
		List<String> logs = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LogUtil.tag)) {
			logs.add(item.msg);
		}
		assertTrue(logs.contains("AppMarketActivity initBilling"));
		assertTrue(logs.contains("IabHelper Starting in-app billing setup."));
	}

	@Test
	public void initBillingWithAndWithoutStore() throws Exception {
		// With no store bound, initBilling answers response 3; with the unpaid store it answers 0.
		assertEquals(3, response(start(null, "initBilling")));
		List<String> answer = start(mUnpaid, "initBilling");
		assertEquals("initBilling:1", answer.get(0));
		assertEquals(0, response(answer));
	}

	@Test
	public void initLicenseTakesTwoPolicies() throws Exception {
		List<String> answer = start(null, "initLicense Other");
		assertEquals("error:1", answer.get(0));
		// An unknown policy name gets an error header and a body naming the call and the reason.
		assertEquals("[\"initLicense\",\"unexpected error invalid policyName Other\"]", body(answer).toString());
		assertEquals("initLicense:1", call("initLicense StrictPolicy").get(0));
		assertEquals("initLicense:1", call("initLicense ServerManagedPolicy").get(0));
		// setUp replaces the key, and with this one initLicense answers with an error.
		call("setUp not-a-key Obj Msg");
		assertEquals("error:1", call("initLicense StrictPolicy").get(0));
	}

	@Test
	public void checkLicenseIsRefusedByTheMarket() throws Exception {
		List<String> answer = start(null, "checkLicense");
		assertEquals("[\"checkLicense\",\"initLicense has not called successfully.\"]", body(answer).toString());
		call("initLicense StrictPolicy");
		answer = call("checkLicense");
		assertEquals("checkLicense:1", answer.get(0));
		// With RefusingLicensingService bound, both policies give this same body.
		assertEquals("[true,false]", body(answer).toString());
		call("initLicense ServerManagedPolicy");
		assertEquals("[true,false]", body(call("checkLicense")).toString());
	}

	@Test
	public void queryInventoryAfterInitBilling() throws Exception {
		// Before initBilling there is no helper, so queryInventory answers with an error.
		assertEquals("[\"queryInventory\",\"helper is null\"]", body(start(mUnpaid, "queryInventory")).toString());
		call("initBilling");
		List<String> answer = call("queryInventory");
		assertEquals("queryInventory:1", answer.get(0));
		// The unpaid store owns nothing and no skus were asked for, so both parts are empty.
		assertEquals("{\"purchases\":[],\"skuDetails\":{}}", body(answer).getJSONObject(1).toString());
	}

	@Test
	public void querySkuDetailsSplitsLongAnswers() throws Exception {
		// "none" is not in the catalogue and getSkuDetails skips it, so 30 details come back, not
		// 31.
		StringBuilder ids = new StringBuilder("none");
		for (int i = 0; i < 30; i++) {
			mUnpaid.add("item" + i, IabHelper.ITEM_TYPE_INAPP, "Item number " + i, "1" + i);
			ids.append(",item" + i);
		}
		List<String> answer = start(mUnpaid, "initBilling", "querySkuDetails " + ids);
		// The N of the header; "querySkuDetails:3" gives 3.
		int packets = Integer.parseInt(answer.get(0).split(":")[1]);
		assertEquals("querySkuDetails:" + packets, answer.get(0));
		assertTrue(packets > 1);
		assertEquals(packets + 1, answer.size());
		// Each packet except the last is full at 1024 characters, and the last holds the rest.
		for (String packet : answer.subList(1, packets)) {
			assertEquals(1024, packet.length());
		}
		JSONObject details = body(answer).getJSONObject(1);
		assertEquals(30, details.length());
		assertEquals("Item number 7", details.getJSONObject("item7").getString("title"));
	}

	@Test
	public void launchPurchaseFlowCanceledByStore() throws Exception {
		List<String> answer = start(mUnpaid, "initBilling", "launchPurchaseFlow gem p1");
		assertEquals("launchPurchaseFlow:1", answer.get(0));
		assertEquals(1, response(answer));
		assertEquals(1, body(answer).length());
	}

	@Test
	public void launchPurchaseFlowPaidAndForeignPayload() throws Exception {
		List<String> answer = start(mPaid, "initBilling");
		mHost.payment = mPaid::pay;
		answer = call("launchPurchaseFlow gem p2");
		assertEquals(0, response(answer));
		assertEquals("p2", body(answer).getJSONObject(1).getString("developerPayload"));
		// The store signs a purchase whose payload "other" differs from the "p3" that was asked
		// for, so the activity answers "invalid payload".
		mHost.payment = screen -> mPaid.pay(screen.putExtra("developerPayload", "other"));
		assertEquals("[\"launchPurchaseFlow\",\"invalid payload\"]", body(call("launchPurchaseFlow gem p3")).toString());
	}

	@Test
	public void launchSubscriptionPurchaseFlowCanceled() throws Exception {
		List<String> answer = start(mUnpaid, "initBilling", "launchSubscriptionPurchaseFlow club p1");
		assertEquals("launchSubscriptionPurchaseFlow:1", answer.get(0));
		assertEquals(1, response(answer));
	}

	@Test
	public void consumeSeenPurchaseOnly() throws Exception {
		List<String> answer = start(mPaid, "initBilling", "consume gem");
		assertEquals("consume:1", answer.get(0));
		// Before any purchase, consume answers 8; after the paid purchase the same call answers 0
		// and names the product.
		assertEquals(8, response(answer));
		mHost.payment = mPaid::pay;
		call("launchPurchaseFlow gem p");
		answer = call("consume gem");
		assertEquals(0, response(answer));
		assertEquals("gem", body(answer).getJSONObject(1).getString("productId"));
	}

	@Test
	public void destroyReleasesHelperAndUnbinds() throws Exception {
		start(mUnpaid, "initBilling");
		// One connection is for licensing and one for billing.
		assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		// Runs the lifecycle to destroy; after that getInstance is null and both connections are
		// released.
		mHost.controller.pause().stop().destroy();
		assertNull(AppMarketActivity.getInstance());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void oneRequestAtATime() throws Exception {
		start(mUnpaid, "initBilling");
		// The three requests are made without waiting for answers: one queryInventory must be
		// refused as a duplicate, and a normal queryInventory answer must still arrive.
		mHost.activity.launchPurchaseFlow("gem", "p");
		mHost.activity.queryInventory();
		mHost.activity.queryInventory();
		// Waits for that answer, then reads the whole Unity log, with newlines removed so the
		// contains checks can match across messages.
		MainLooper.idleUntil(() -> unity().contains("Obj.Msg queryInventory:1"));
		String all = String.join("|", unity()).replace("\n", "");
		assertTrue(all, all.contains("Obj.Msg error:1|"));
		assertTrue(all, all.contains("|Obj.Msg [\"queryInventory\",\"blocked. duplicated request.\"]|"));
	}

	/**
	 * Every message UnitySendMessage has logged, in order, including those from start().
	 */
	private static List<String> unity() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			messages.add(item.msg);
		}
		return messages;
	}
}
