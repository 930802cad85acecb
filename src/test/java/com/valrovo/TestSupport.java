package com.valrovo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

// Shared by the tests: the app's singletons outlive a Robolectric test, so each test starts them anew.
public final class TestSupport {

	private static final String[] SINGLETONS = {"com.valrovo.reader.engine.storage.LibraryDatabase",
			"com.valrovo.sync.SyncManager", "com.valrovo.user.UserAccount", "com.valrovo.net.VolleySingleton",
			"com.valrovo.reader.engine.engine.ReaderSettings"};

	public static void resetSingletons() throws Exception {
		for (String name : SINGLETONS) {
			// Each listed class needs a static field named exactly "instance"; a missing one
			// throws NoSuchFieldException and fails the test.
			Field field = Class.forName(name).getDeclaredField("instance");
			field.setAccessible(true);
			// Clearing the field drops the object left over from the previous test.
			field.set(null, null);
		}
	}

	// Runs the main looper (where Volley and the handlers deliver) until the condition holds, for at most 20 s.
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// idle() runs everything queued on the main looper; the sleep gives background threads
			// time to post more.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// A timeout fails the test here rather than returning quietly.
		assertTrue("timed out", condition.getAsBoolean());
	}
}
