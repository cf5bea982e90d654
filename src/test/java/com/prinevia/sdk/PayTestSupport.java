/*
 * Shared helpers for the payment tests: order and preorder build an order and a server pre-order
 * with PaymentServer.SECRET, view and text find SDK views by resource name, and waitFor is the
 * wait loop that type, click and cardFlow go through, so each step tolerates views and activity
 * starts that arrive late.
 */
package com.prinevia.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.channel.creditcard.CreditCardFragmentActivity;

import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import stubs.PaymentServer;

/** Helpers of the card, top-up and verify tests (with PayFlow): an order, a pre-order, waiting, views by name. */
public class PayTestSupport {

	/**
	 * The nanoTime suffix gives each call its own order id.
	 */
	public static Order order() {
		Order order = new Order();
		order.setAppSecret(PaymentServer.SECRET);
		order.setProductName("Gold");
		order.setCurrency("USD");
		order.setAmount(1.99);
		order.setCountry("US");
		order.setOrderID("cp-" + System.nanoTime());
		order.setCpOrderTime("2026-01-01 10:00:00");
		order.setCpUserId("player-1");
		return order;
	}

	/** The server's order id of a new pre-order. */
	public static String preorder() throws Exception {
		// The initializer puts the three fields when the request is created, before sign is
		// computed below.
		ParamsRequest request = new ParamsRequest() {
			{
				put("amount", 1.99);
				put("currency", "USD");
				put("productName", "Gold");
			}

			@Override
			protected String getPath() {
				return "preorder";
			}
		};
		request.setSign(request.sign(PaymentServer.SECRET));
		// The id sits two levels deep in the answer, under data and then data again.
		return request.send().getJSONObject("data").getJSONObject("data").getString("cyOrderId");
	}

	/**
	 * Returns the first value that is neither null nor Boolean.FALSE, so it waits for objects and
	 * for boolean conditions alike; fails after about five seconds.
	 */
	public static <T> T waitFor(Supplier<T> value) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			// Runs posted main-looper work on each pass so the callbacks that produce the value
			// can fire.
			shadowOf(Looper.getMainLooper()).idle();
			T v = value.get();
			if (v != null && !Boolean.FALSE.equals(v)) {
				return v;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
		}
	}

	public static <A extends Activity> A start(Class<A> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	public static View view(Activity a, String name) {
		// Name "x" is looked up as the id resource "com_prinevia_paysdk_x".
		return a.findViewById(ResUtils.getId(a, "com_prinevia_paysdk_" + name));
	}

	public static String text(Activity a, String name) {
		View v = view(a, name);
		// A missing view reads as an empty string.
		return v == null ? "" : ((TextView) v).getText().toString();
	}

	public static void type(final Activity a, final String name, String text) throws InterruptedException {
		((TextView) waitFor(() -> view(a, name))).setText(text);
	}

	public static void click(final Activity a, final String name) throws InterruptedException {
		waitFor(() -> view(a, name)).performClick();
	}

	/** The card flow that the main activity started for a result (other starts skipped). */
	public static CreditCardFragmentActivity cardFlow(final PrineViaMainActivity main) throws InterruptedException {
		// Each poll removes one started-for-result entry, so starts of other activities are
		// dropped until the card activity's intent appears.
		Intent intent = waitFor(() -> {
			ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
			return next != null && next.intent.getComponent().getClassName().equals(CreditCardFragmentActivity.class.getName())
					? next.intent : null;
		});
		return start(CreditCardFragmentActivity.class, intent);
	}
}
