package jp.co.valvilio.appmarket.unitysdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.valvilio.appmarket.common.android.IabHelper;
import jp.co.valvilio.appmarket.license.LicenseChecker;
import jp.co.valvilio.appmarket.stub.RefusingLicensingService;
import jp.co.valvilio.appmarket.stub.StorePurchaseActivity;
import jp.co.valvilio.appmarket.stub.UnpaidStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the Unity game's part: launches AppMarketActivity as Android does, with the market's
 * stand-ins bound, and makes the calls of a calls file (-Dcalls=FILE) on getInstance() as the
 * game's scripts do, printing every message that comes back through UnitySendMessage.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	private static final Pattern HEADER = Pattern.compile("\\S+ \\w+:(\\d+)");
	private static final long NO_ANSWER_MSEC = 3000;
	private static final long ANSWER_MSEC = 10000;

	ActivityController<AppMarketActivity> controller;
	AppMarketActivity activity;
	/** The purchase screen's answer to its intent; null lets the store's own screen answer. */
	Function<Intent, Intent> payment;
	private int mSeen = 0;

	/** Runs the calls file, or the sample beside this class. */
	@Test
	public void run() throws Exception {
		String file = System.getProperty("calls", "src/test/java/jp/co/valvilio/appmarket/unitysdk/calls.txt");
		launch(new UnpaidStore(RuntimeEnvironment.getApplication())
				.add("gem", IabHelper.ITEM_TYPE_INAPP, "Gem", "100")
				.add("club", IabHelper.ITEM_TYPE_SUBS, "Club", "500"));
		for (String line : Files.readAllLines(Paths.get(file))) {
			if (line.trim().isEmpty() || line.trim().startsWith("#")) {
				continue;
			}
			System.out.println("> " + line.trim());
			for (String message : call(line)) {
				System.out.println("  " + message);
			}
		}
		controller.pause().stop().destroy();
		System.out.println("> destroyed");
	}

	/** Binds the market's licensing stand-in and the given store as Android binds them, then launches. */
	void launch(IBinder store) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(LicenseChecker.SERVICE_ACTION).setPackage(LicenseChecker.MARKET_PACKAGE),
				new ComponentName(LicenseChecker.MARKET_PACKAGE, "LicensingService"), new RefusingLicensingService());
		if (store != null) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					new Intent(IabHelper.SERVICE_ACTION).setPackage(IabHelper.MARKET_PACKAGE),
					new ComponentName(IabHelper.MARKET_PACKAGE, "BillingService"), store);
		}
		mSeen = ShadowLog.getLogsForTag(UnityPlayer.TAG).size();
		controller = Robolectric.buildActivity(AppMarketActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * Makes one call, "method arg ..." (a String[] comma-separated, null for null), on getInstance(),
	 * and returns the messages of its answer as "gameObject.method message".
	 */
	List<String> call(String line) throws Exception {
		String[] words = line.trim().split("\\s+");
		Method method = null;
		for (Method m : AppMarketActivity.class.getMethods()) {
			if (m.getName().equals(words[0]) && m.getParameterCount() == words.length - 1) {
				method = m;
			}
		}
		if (method == null) {
			throw new IllegalArgumentException("no such call: " + line);
		}
		Object[] args = new Object[words.length - 1];
		for (int i = 0; i < args.length; i++) {
			String word = words[i + 1];
			boolean array = method.getParameterTypes()[i] == String[].class;
			args[i] = "null".equals(word) ? null : array ? word.split(",") : word;
		}
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		try {
			method.invoke(AppMarketActivity.getInstance(), args);
		} catch (InvocationTargetException e) {
			System.out.println("  threw " + e.getCause());
		}
		List<String> messages = answer();
		// Unity hands messages to the game on a later frame, when the threads that sent them have
		// gone on (a reply reopens the request gate only after sending), so wait for those threads.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread) && !thread.isDaemon()) {
				thread.join(ANSWER_MSEC);
			}
		}
		return messages;
	}

	/** Waits for the answer (its header and packets), handing the purchase screen's answer back. */
	List<String> answer() throws Exception {
		long start = System.currentTimeMillis();
		List<String> messages = new ArrayList<String>();
		int expected = -1;
		while (System.currentTimeMillis() - start < (expected < 0 ? NO_ANSWER_MSEC : ANSWER_MSEC)) {
			shadowOf(Looper.getMainLooper()).idle();
			ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
			if (screen != null) {
				int resultCode = Activity.RESULT_OK;
				Intent data = payment == null ? null : payment.apply(screen.intent);
				if (payment == null) {
					Activity shown = Robolectric.buildActivity(StorePurchaseActivity.class, screen.intent).setup().get();
					resultCode = shadowOf(shown).getResultCode();
					data = shadowOf(shown).getResultIntent();
				}
				shadowOf(activity).receiveResult(screen.intent, resultCode, data);
			}
			List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
			for (; mSeen < logs.size() && messages.size() != expected; mSeen++) {
				String message = logs.get(mSeen).msg;
				Matcher header = HEADER.matcher(message);
				if (expected < 0 && header.matches()) {
					expected = Integer.parseInt(header.group(1)) + messages.size() + 1;
				}
				messages.add(message);
			}
			if (messages.size() == expected) {
				break;
			}
			Thread.sleep(10);
		}
		return messages;
	}
}
