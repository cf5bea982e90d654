/*
 * Checks pay and its variants as the game calls them. It covers a refused preorder, the two ways
 * to cancel, payWithMobile choosing by the SIM country, and directPay reading its channel and
 * token fields from the product detail. Tests that need a second flow create another PayFlow. Its
 * constructor points the server setting at its own server and clears the shared PrineVia instance,
 * and its stop() runs in a finally block.
 */
package com.prinevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.channel.fortumo.FortumoActivity;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Pay refusal and cancel, mobile pay and direct pay, as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {

	/**
	 * A single key-down Back event, shared by the tests that dispatch it.
	 */
	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
	private PayFlow flow;

	@Before
	public void setUp() throws Exception {
		flow = new PayFlow();
	}

	@After
	public void tearDown() {
		flow.stop();
	}

	/**
	 * Marks the SIM of the shadowed telephony service as ready and sets its country ISO code.
	 */
	private void sim(String iso) {
		TelephonyManager tm = (TelephonyManager) flow.game.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSimCountryIso(iso);
	}

	@Test
	public void refusedPreOrderFailsWithTheServersMessage() {
		Order order = flow.order("");
		// A wrong secret makes the server refuse the preorder with its own message.
		order.setAppSecret("wrong-secret");
		PrineVia.getInstance().pay(flow.game, order, flow.callback);
		flow.open();
		PayFlow.await(() -> flow.error != null);
		assertEquals(PaymentErrorCode.PRE_PLACE_ORDER_FAILED, flow.error);
		assertEquals("Wrong sign", ShadowToast.getTextOfLatestToast());
		// The refusal reports PRE_PLACE_ORDER_FAILED, shows the server's message as a toast and
		// closes the main activity.
		assertTrue(flow.main.isFinishing());
	}

	@Test
	public void closeButtonAndBackCancel() throws Exception {
		flow.view(flow.pay(""), "com_prinevia_paysdk_dialog_dismiss").performClick();
		PayFlow.await(() -> flow.error != null);
		assertEquals(PaymentErrorCode.USER_CANCELED, flow.error);
		// A second PayFlow resets the SDK so that a new pay is accepted after the first one was
		// canceled.
		PayFlow again = new PayFlow();
		try {
			again.pay("");
			// Back dispatched on the dialog cancels the payment just like the close button does.
			again.dialog().getDialog().dispatchKeyEvent(BACK);
			PayFlow.await(() -> again.error != null);
			assertEquals(PaymentErrorCode.USER_CANCELED, again.error);
			assertTrue(again.main.isFinishing());
		} finally {
			again.stop();
		}
	}

	@Test
	public void mobilePayStartsTheFirstChannelOrShowsTheListOutOfItsCountry() throws Exception {
		// Out of the channel's country, mobile pay shows the channel list and sends no trace.
		sim("my");
		PrineVia.getInstance().payWithMobile(flow.game, flow.order(""), flow.callback);
		flow.open();
		PayFlow.await(flow::shown);
		assertTrue(flow.server.requests("trace").isEmpty());

		// With the SIM set to "th", mobile pay skips the list and starts the first channel's
		// activity directly.
		sim("th");
		PayFlow again = new PayFlow();
		try {
			PrineVia.getInstance().payWithMobile(again.game, again.order(""), again.callback);
			again.open();
			// waitFor returns the started intent once the main activity has recorded one.
			Intent started = PayTestSupport.waitFor(() -> shadowOf(again.main).getNextStartedActivity());
			assertEquals(FortumoActivity.class.getName(), started.getComponent().getClassName());
			// The trace names the channel that was started.
			assertEquals("fortumo17", again.server.requests("trace").get(0).get("channelCode"));
		} finally {
			again.stop();
		}
	}

	@Test
	public void directPayOpensTheNamedChannelWithTheTokenFields() {
		// The product detail's fields map to preorder parameters: cyToken 550 becomes "550",
		// isCard 1 becomes "1", cytokenSetId 7 becomes tokenSetId "7", and tokenPay is set to "1".
		flow.directPay("{\"channelId\":\"c8\",\"cyToken\":550,\"isCard\":1,\"cytokenSetId\":7}");
		PayFlow.await(() -> flow.shown() && flow.view(flow.dialog().getView(), "com_prinevia_paysdk_channel_confirm") != null);
		Map<String, String> sent = flow.server.requests("preorder").get(0);
		assertEquals("1", sent.get("tokenPay"));
		assertEquals("550", sent.get("cyToken"));
		assertEquals("1", sent.get("isCard"));
		assertEquals("7", sent.get("tokenSetId"));
		// The trace names the channel built from channelId "c8".
		assertEquals("gen8", flow.server.requests("trace").get(0).get("channelCode"));
		// the channel was opened directly: Back cancels the payment, not just the form
		flow.dialog().getDialog().dispatchKeyEvent(BACK);
		// The cancel arrives asynchronously, so the test waits before checking it.
		PayFlow.await(() -> flow.error != null);
		assertEquals(PaymentErrorCode.USER_CANCELED, flow.error);
	}

	/** A product detail that is not JSON names no channel: the direct pay fails instead of waiting. */
	@Test
	public void directPayWithoutJsonDetailFails() {
		// A bare channel id, not JSON, ends the direct pay with PAYMENT_FAILED.
		flow.directPay("c8");
		PayFlow.await(() -> flow.error != null);
		assertEquals(PaymentErrorCode.PAYMENT_FAILED, flow.error);
	}
}
