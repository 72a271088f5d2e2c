package jp.co.valvilio.appmarket;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper, as Android does, until background work has answered on it. */
public final class MainLooper {

	private MainLooper() {}

	public static void idleUntil(BooleanSupplier answered) throws InterruptedException {
		for (int i = 0; i < 500 && !answered.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("no answer", answered.getAsBoolean());
	}
}
