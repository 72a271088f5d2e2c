/*
 * Robolectric tests for the common Android helpers: memory and LogUtil logging, slide animations,
 * Tokyo-time calculations, resource-name lookup and running external processes. Log output is read
 * back through ShadowLog under LogUtil.tag, so the assertions see the exact messages in the order
 * they were written. Shell runs a script through "sh -c" as an AbstractExternalProcess, and
 * Collector is an OutputReader that both logs and keeps each line the process prints.
 */
package jp.co.valvilio.appmarket.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.zaldaren.koesta1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilTest {

	/**
	 * Returns only the message text of each entry logged under LogUtil.tag, in logging order.
	 */
	private static List<String> logs() {
		List<String> ret = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LogUtil.tag)) {
			ret.add(item.msg);
		}
		return ret;
	}

	@Test
	public void memoryUsageIsLogged() {
		MemoryUtil.checkMemoryUsage("here");
		List<String> logs = logs();
		// The first two entries are expected to be MemoryUtil's own, so nothing may log under this
		// tag earlier in the test.
		assertEquals("MemoryUtil CHECK AT [ here ]", logs.get(0));
		assertTrue(logs.get(1), logs.get(1).matches("MemoryUtil USAGE \\[ max:\\d+KB, .*java:\\d+KB \\]"));
	}

	/**
	 * Initializing with zero sizes and sampling at time 0 gives the transformation at the start of
	 * the animation. values[2] and values[5] are the matrix's X and Y translations. Only one of
	 * them is nonzero for a one-axis slide, so their sum gives that axis's start offset.
	 */
	private static float startX(Animation anim) {
		Transformation t = new Transformation();
		anim.initialize(0, 0, 0, 0);
		anim.setStartTime(0);
		anim.getTransformation(0, t);
		float[] values = new float[9];
		t.getMatrix().getValues(values);
		return values[2] + values[5];
	}

	@Test
	public void slideAnimationsSpan400dp() {
		Context context = RuntimeEnvironment.getApplication();
		// 400dp in pixels; at density 2.0, for example, this is 800.
		float width = 400 * context.getResources().getDisplayMetrics().density;
		Animation open = AnimUtil.createHorizontalSlideMenuAnimation(context, true);
		assertEquals(200, open.getDuration());
		// The horizontal open slide starts one width to the left, the horizontal close slide
		// starts in place, and the vertical open slide starts one width away.
		assertEquals(-width, startX(open), 0.01);
		assertEquals(0, startX(AnimUtil.createHorizontalSlideMenuAnimation(context, false)), 0.01);
		assertEquals(width, startX(AnimUtil.createVerticalSlideMenuAnimation(context, true)), 0.01);
	}

	@Test
	public void timeUtilReadsTokyoDays() {
		// 2024-03-05 23:30 in Tokyo is 14:30 UTC
		long instant = 1709649000000L;
		// 23:30 is 84,600,000 ms after midnight, and 1709649000000 minus 84600000 is
		// 1709564400000, the start of that Tokyo day.
		assertEquals(1709564400000L, TimeUtil.jstStartOfDay(instant));
		assertEquals("2024/03/05", TimeUtil.yyyyMMddStr(instant).toString());
		assertTrue(TimeUtil.isToday(TimeUtil.now()));
		assertFalse(TimeUtil.isToday(TimeUtil.now() - TimeUtil.MSECS_FOR_A_DAY * 365));
		// Calendar counts Sunday as 1, so subtracting 1 gives 0 to 6 with Sunday as 0; 7 lies
		// outside that range.
		int weekday = TimeUtil.jstCalendar(TimeUtil.now()).get(Calendar.DAY_OF_WEEK) - 1;
		assertTrue(TimeUtil.isTodayWeekOfDay(weekday));
		assertFalse(TimeUtil.isTodayWeekOfDay((weekday + 1) % 7));
		assertFalse(TimeUtil.isTodayWeekOfDay(7));
	}

	@Test
	public void nextClockTimeRollsOverAtCurrentMinute() {
		Calendar now = TimeUtil.jstCalendar(TimeUtil.now());
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int min = now.get(Calendar.MINUTE);
		int minutes = TimeUtil.minutesForNextClockTime(hour, min);
		// The minute is read again so the full-day assertion runs only if the clock did not pass a
		// minute boundary between the two reads. A target equal to the current minute yields
		// MINUTES_FOR_A_DAY rather than 0.
		if (TimeUtil.jstCalendar(TimeUtil.now()).get(Calendar.MINUTE) == min) {
			assertEquals(TimeUtil.MINUTES_FOR_A_DAY, minutes);
		}
		// Hour 23 is skipped because hour + 1 would be 24. The delta of 1 lets the result be 59 or
		// 61 minutes.
		if (hour < 23) {
			assertEquals(60, TimeUtil.minutesForNextClockTime(hour + 1, min), 1);
		}
	}

	@Test
	public void resourceReflectorNamesAppIds() throws Exception {
		// The drawable ids must be registered before getNameForId can map them back to names.
		ResourceReflector.initOnce(R.drawable.class);
		assertEquals("app_icon", ResourceReflector.getNameForId(R.drawable.app_icon));
		assertEquals("app_banner", ResourceReflector.getNameForId(R.drawable.app_banner));
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("AppMarket SDK", context.getString(R.string.app_name));
	}

	@Test
	public void logUtilPrefixesClassAndExtracts() {
		// "50%" checks that the message is logged as given, without format handling. The anonymous
		// class is expected under its full binary name ending in "$1".
		LogUtil.i(this, "50% done");
		LogUtil.i(String.class, "cls");
		LogUtil.w(new Object() {}, "anon");
		assertEquals(Arrays.asList("AndroidUtilTest 50% done", "String cls", getClass().getName() + "$1 anon"), logs());

		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("a", Arrays.asList(1, 2));
		map.put("b", null);
		assertEquals("{a:[1, 2], b:null}", LogUtil.extract(map));
		LogUtil.dump(map);
		assertTrue(logs().contains("dump {a:[1, 2], b:null}"));
		assertEquals("[x, null]", LogUtil.extractVerySlowly(new String[] { "x", null }));
		assertEquals("[1, 2]", LogUtil.extractVerySlowly(new int[] { 1, 2 }));
		// The public field's value is shown, while the private field appears as "?".
		assertEquals("Pair(x:3, hidden:?)", LogUtil.extractVerySlowly(new Pair()));
	}

	@Test
	public void externalProcessReportsExitCode() throws Exception {
		assertTrue(new Shell("exit 0").exec());
		assertFalse(new Shell("exit 3").exec());
		assertEquals("Process sh -c exit 3", new Shell("exit 3").toString());
		// This reader logs each line and falls behind, so the process exits with lines still unread.
		Collector out = new Collector();
		// A true exit plus the final lines "29999" and "30000" shows the slow reader still got all
		// output after the process ended.
		assertTrue(new Shell("seq 30000", out).exec());
		assertTrue(out.text.toString().endsWith("\n29999\n30000\n"));
	}

	public static class Pair {
		public int x = 3;
		private String hidden = "h";
	}

	/**
	 * Reads the inherited inputStream, which holds the process's output.
	 */
	private static class Collector extends AbstractExternalProcess.OutputReader {
		final StringBuilder text = new StringBuilder();

		@Override
		public void run() {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
				for (String line; (line = br.readLine()) != null;) {
					LogUtil.i(this, line);
					text.append(line).append('\n');
				}
			} catch (IOException e) {
				// A read error is kept in the text, so the endsWith check fails instead of the
				// error being lost.
				text.append(e);
			}
		}
	}

	private static class Shell extends AbstractExternalProcess {
		private final String mScript;

		Shell(String script) {
			mScript = script;
		}

		/**
		 * Passes a custom reader to the superclass; the one-argument constructor leaves the
		 * superclass default in place.
		 */
		Shell(String script, OutputReader reader) {
			super(reader);
			mScript = script;
		}

		@Override
		protected void makeCommandList(List<String> cmdList) {
			cmdList.addAll(Arrays.asList("sh", "-c", mScript));
		}
	}
}
