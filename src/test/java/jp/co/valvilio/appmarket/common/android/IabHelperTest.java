/*
 * Robolectric tests drive IabHelper against stub billing stores that the shadow application
 * returns as the binder for the billing intent. Each helper starts a helper call, stores what its
 * listener gets in mAnswer, and, for asynchronous calls, runs the main looper until an answer
 * arrives. Purchase screens are captured with ShadowActivity. The tests then either pay them
 * through PaidStore.pay or run them as StorePurchaseActivity and feed the result back through
 * handleActivityResult. Wrapping a store in RemoteBinder makes the helper talk to it through
 * Parcels.
 */
package jp.co.valvilio.appmarket.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import java.util.Arrays;

import jp.co.valvilio.appmarket.MainLooper;
import jp.co.valvilio.appmarket.RemoteBinder;
import jp.co.valvilio.appmarket.stub.PaidStore;
import jp.co.valvilio.appmarket.stub.StorePurchaseActivity;
import jp.co.valvilio.appmarket.stub.UnpaidStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {

	/**
	 * handleActivityResult handles only results carrying this code, as the RC + 1 check shows.
	 */
	private static final int RC = 10001;

	private Activity mActivity;
	private PaidStore mPaid;
	private IabHelper mHelper;
	private Object[] mAnswer;

	@Before
	public void setUp() throws Exception {
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mPaid = new PaidStore(RuntimeEnvironment.getApplication());
		// add returns the store, so the calls chain; "gem" is an in-app item and "club" a
		// subscription.
		mPaid.add("gem", IabHelper.ITEM_TYPE_INAPP, "Gem", "100").add("club", IabHelper.ITEM_TYPE_SUBS, "Club", "500");
	}

	private IabResult setUpWith(IBinder store) throws Exception {
		// With no binder registered for the intent, binding finds no service and setup fails.
		if (store != null) {
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
					new Intent(IabHelper.SERVICE_ACTION).setPackage(IabHelper.MARKET_PACKAGE),
					new ComponentName(IabHelper.MARKET_PACKAGE, "BillingService"), store);
		}
		// The helper is built after registration so that startSetup binds the registered store.
		// The paid store's key is used in every case.
		mHelper = new IabHelper(mActivity, mPaid.publicKey());
		mHelper.enableDebugLogging(true);
		mAnswer = new Object[2];
		mHelper.startSetup(result -> mAnswer[0] = result);
		MainLooper.idleUntil(() -> mAnswer[0] != null);
		return (IabResult) mAnswer[0];
	}

	private void purchase(String sku) {
		// purchase does not wait, because the listener is called later from handleActivityResult,
		// or at once when the launch itself fails.
		mAnswer = new Object[2];
		mHelper.launchPurchaseFlow(mActivity, sku, RC, (result, info) -> {
			mAnswer[0] = result;
			mAnswer[1] = info;
		}, "payload");
	}

	private Inventory inventory() throws Exception {
		mAnswer = new Object[2];
		// "none" is not offered by either store, and the later size of 2 shows it is left out of
		// the SKU map.
		mHelper.queryInventoryAsync(true, Arrays.asList("gem", "club", "none"), (result, inv) -> {
			mAnswer[0] = result;
			mAnswer[1] = inv;
		});
		MainLooper.idleUntil(() -> mAnswer[0] != null);
		return (Inventory) mAnswer[1];
	}

	private String consume(Purchase purchase) throws Exception {
		mAnswer = new Object[2];
		mHelper.consumeAsync(purchase, (p, result) -> mAnswer[0] = result);
		MainLooper.idleUntil(() -> mAnswer[0] != null);
		return mAnswer[0].toString();
	}

	@Test
	public void setupWithAndWithoutStore() throws Exception {
		assertFalse(setUpWith(null).isSuccess());
		// Setup without a store reports response 3.
		assertEquals(3, ((IabResult) mAnswer[0]).toJSON().getInt("response"));
		mHelper.dispose();
		assertTrue(setUpWith(new UnpaidStore(RuntimeEnvironment.getApplication())).isSuccess());
		mHelper.dispose();
		// After both dispose calls, no service connection is left bound.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void unpaidStoreOwnsNothingAndCancelsPurchases() throws Exception {
		UnpaidStore store = new UnpaidStore(RuntimeEnvironment.getApplication()).add("gem", IabHelper.ITEM_TYPE_INAPP, "Gem", "100")
				.add("club", IabHelper.ITEM_TYPE_SUBS, "Club", "500");
		setUpWith(store);
		Inventory inv = inventory();
		assertTrue(inv.getAllPurchases().isEmpty());
		assertEquals("{\"productId\":\"gem\",\"type\":\"inapp\",\"title\":\"Gem\",\"price\":\"100\"}", inv.getSkuMap().get("gem").toJSON().toString());
		assertEquals(2, inv.getSkuMap().size());

		purchase("gem");
		ShadowActivity.IntentForResult screen = shadowOf(mActivity).getNextStartedActivityForResult();
		assertEquals(RC, screen.requestCode);
		// Running the captured screen with its own intent gives the result code and result intent
		// that the unpaid store sends back.
		Activity shown = Robolectric.buildActivity(StorePurchaseActivity.class, screen.intent).setup().get();
		// A result with another request code is not handled and leaves the pending listener
		// untouched.
		assertFalse(mHelper.handleActivityResult(RC + 1, shadowOf(shown).getResultCode(), null));
		assertTrue(mHelper.handleActivityResult(RC, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent()));
		// The unpaid store's screen yields response 1 and no purchase.
		assertEquals(1, ((IabResult) mAnswer[0]).toJSON().getInt("response"));
		assertNull(mAnswer[1]);

		purchase("none");
		// An unknown SKU is answered at launch with response 4, without any screen. Launching a
		// subscription flow for the in-app SKU "gem" gives the same code.
		assertEquals(4, ((IabResult) mAnswer[0]).toJSON().getInt("response"));
		mHelper.launchSubscriptionPurchaseFlow(mActivity, "gem", RC, (result, info) -> mAnswer[0] = result, "payload");
		assertEquals(4, ((IabResult) mAnswer[0]).toJSON().getInt("response"));
	}

	@Test
	public void storeAnswersAcrossProcesses() throws Exception {
		// The helper sees only a binder with no local interface, so every call goes through the
		// Proxy and Parcels.
		assertTrue(setUpWith(new RemoteBinder(mPaid)).isSuccess());
		purchase("gem");
		mPaid.pay(shadowOf(mActivity).getNextStartedActivityForResult().intent);
		Inventory inv = inventory();
		assertEquals("gem", inv.getAllPurchases().get(0).getSku());
		assertEquals(2, inv.getSkuMap().size());
		assertEquals("IabResult: Successful consume of sku gem (response: 0)", consume(inv.getAllPurchases().get(0)));
	}

	@Test
	public void paidPurchaseIsVerifiedAndTamperedOneRefused() throws Exception {
		setUpWith(mPaid);
		purchase("gem");
		Intent screen = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		Intent paid = mPaid.pay(screen);
		assertTrue(mHelper.handleActivityResult(RC, Activity.RESULT_OK, paid));
		assertTrue(((IabResult) mAnswer[0]).isSuccess());
		Purchase purchase = (Purchase) mAnswer[1];
		assertEquals("gem", purchase.getSku());
		assertEquals("payload", purchase.getDeveloperPayload());
		assertEquals("inapp", purchase.toJSON().getString("itemType"));

		purchase("gem");
		// Changing the SKU in the purchase data without a new signature makes verification fail,
		// and no purchase is passed on.
		paid.putExtra(IabHelper.INAPP_PURCHASE_DATA, paid.getStringExtra(IabHelper.INAPP_PURCHASE_DATA).replace("gem", "club"));
		assertTrue(mHelper.handleActivityResult(RC, Activity.RESULT_OK, paid));
		assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, ((IabResult) mAnswer[0]).toJSON().getInt("response"));
		assertNull(mAnswer[1]);
	}

	@Test
	public void consumesOwnedPurchaseOnly() throws Exception {
		setUpWith(mPaid);
		purchase("gem");
		mPaid.pay(shadowOf(mActivity).getNextStartedActivityForResult().intent);
		// A null listener is accepted here, because only the later inventory is checked.
		mHelper.launchSubscriptionPurchaseFlow(mActivity, "club", RC, null, "payload");
		mPaid.pay(shadowOf(mActivity).getNextStartedActivityForResult().intent);
		// Once "club" is tampered, the whole inventory query fails verification and returns no
		// inventory. Consuming its token on the store side lets the next query succeed with only
		// "gem".
		mPaid.tamper("club");
		Inventory inv = inventory();
		assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, ((IabResult) mAnswer[0]).toJSON().getInt("response"));
		assertNull(inv);
		mPaid.consumePurchase(null, "token-club");
		inv = inventory();
		assertEquals(1, inv.getAllPurchases().size());
		Purchase gem = inv.getAllPurchases().get(0);
		assertEquals("IabResult: Successful consume of sku gem (response: 0)", consume(gem));
		// A second consume of the same purchase fails with response 8.
		assertEquals("IabResult: Error consuming sku gem (response: 8)", consume(gem));
	}
}
