package com.prinevia.paysdk.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.prinevia.sdk.PayFlow;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowTelephonyManager;

/** Base of the channel tests: a Thai SIM, the game paying 65 THB (PayFlow), waits that let time pass. */
public abstract class ChannelTest {

	protected PayFlow flow;
	protected Intent started;

	@Before
	public void setUp() throws Exception {
		ShadowTelephonyManager tm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
		tm.setSimState(TelephonyManager.SIM_STATE_READY);
		tm.setSimCountryIso("th");
		flow = new PayFlow();
	}

	@After
	public void tearDown() {
		flow.stop();
	}

	/** Waits, letting the main looper's clock run, so delayed polls and messages happen. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(5);
		}
	}

	/** Picks the channel in the dialog and creates the activity it started for a result. */
	protected <A extends Activity> A pick(String name, Class<A> type) throws InterruptedException {
		if (started == null) {
			flow.pay("player-1");
			flow.pick(name);
			await(() -> (started = shadowOf(flow.main).getNextStartedActivity()) != null);
			assertEquals(type.getName(), started.getComponent().getClassName());
		}
		return Robolectric.buildActivity(type, started).setup().get();
	}

	/** The activity's result once it finished. */
	protected static Intent resultOf(Activity a, int expectedCode) throws InterruptedException {
		await(a::isFinishing);
		assertEquals(expectedCode, shadowOf(a).getResultCode());
		return shadowOf(a).getResultIntent();
	}

	/** Hands the finished channel activity's result back to the main activity. */
	protected void handBack(Activity a) throws InterruptedException {
		await(a::isFinishing);
		shadowOf(flow.main).receiveResult(started, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
	}

	/** The text the app sent, once sent. */
	protected static TextSmsParams sms() throws InterruptedException {
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		await(() -> sms.getLastSentTextMessageParams() != null);
		TextSmsParams last = sms.getLastSentTextMessageParams();
		sms.clearLastSentTextMessageParams();
		return last;
	}
}
