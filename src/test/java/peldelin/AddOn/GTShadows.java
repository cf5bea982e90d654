/*
 * Robolectric shadows for static methods of three classes record each call into one shared list,
 * so a test can check what the Java side reported back. build starts each test from an emptied
 * list and a reset PayFlow SDK, then prepares, without creating it, an activity whose device
 * reports the chosen OpenGL ES version. waitFor and idle run the main looper, where answers posted
 * there get delivered, while the test thread polls.
 */
package peldelin.AddOn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;

import com.prinevia.sdk.PayFlow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The engine side of the natives (calls recorded as "name:arg"); helpers. */
public class GTShadows {
	/**
	 * Static and shared by every test in the JVM; build empties it, so a test sees only calls made
	 * after its own build.
	 */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	@Implements(value = GTPaymentManager.class, isInAndroidSdk = false)
	public static class Payment {
		@Implementation protected static void callBillingSuccessFunction(String s) { calls.add("billingSuccess:" + s); }
		@Implementation protected static void callBillingFailedFunction(String s) { calls.add("billingFailed:" + s); }
	}

	@Implements(value = GTNetManager.class, isInAndroidSdk = false)
	public static class Net {
		@Implementation protected static void onCheckVersionSuccessed(String s) { calls.add("versionSuccessed:" + s); }
		@Implementation protected static void onGetDownloadListSuccessed(String s) { calls.add("downloadList:" + s); }
		@Implementation protected static void callCheckVersionCallBack(String s) { calls.add("versionCallBack:" + s); }
	}

	@Implements(value = GTThirdLibManager.class, isInAndroidSdk = false)
	public static class ThirdLib {
		@Implementation protected static void callTapSuccessFunction(int u) { calls.add("tapSuccess:" + u); }
	}

	/** GTActivity on a device with or without GLES 2. */
	static ActivityController<GTActivity> build(boolean bGles2) {
		calls.clear();
		try {
			PayFlow.resetSdk();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// Set only when absent, so an address set before build, such as a started test server's,
		// is kept.
		if (System.getProperty("prinevia.server") == null) System.setProperty("prinevia.server", "http://127.0.0.1:1/");
		ActivityController<GTActivity> controller = Robolectric.buildActivity(GTActivity.class);
		ConfigurationInfo info = new ConfigurationInfo();
		// reqGlEsVersion holds the major version in the upper 16 bits: 0x20000 is GLES 2.0,
		// 0x10000 is 1.0.
		info.reqGlEsVersion = bGles2 ? 0x20000 : 0x10000;
		shadowOf((ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
		return controller;
	}

	/** Waits up to 5 s; counted in steps, as System time is Robolectric's fake clock in this package. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			// Fails on the 502nd false check, after 501 rounds of idling and a 10 ms sleep, about
			// 5 s.
			if (i > 500) fail("timed out; calls " + calls);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	static void idle() throws InterruptedException {
		int[] n = {0};
		// n[0]++ == 20 first holds on the 21st check, so this idles about 20 rounds (about 200 ms)
		// and never times out.
		waitFor(() -> n[0]++ == 20);
	}
}
