/*
 * Drives PrineVia's payment callback without any payment screen: pay registers a callback and then
 * feeds a hand-built success result straight into ensurePaymentCallback, returning what the
 * callback received. The tests then read the SessionStore to see which channel ids were remembered
 * and when login is still needed.
 */
package com.prinevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.prinevia.bean.Price;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentResultCallback;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.PrineVia;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A successful payment's end: the remembered channel (17, 79, 65 only) and the state handed on. */
@RunWith(RobolectricTestRunner.class)
public class RememberedChannelTest {

	private Activity activity;
	private PaymentResult delivered;

	@Before
	public void setUp() throws Exception {
		System.setProperty(BaseRequest.SERVER_SETTING, "http://127.0.0.1:9/");
		BaseRequest.init();
		PayFlow.resetSdk();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Returns the delivered field, which keeps its old value when no callback fires, so callers
	 * clear it first when that matters.
	 */
	private PaymentResult pay(String kind, String id) throws Exception {
		Order order = new Order();
		order.setOrderID("o-2");
		order.setAppSecret("s");
		order.setCpOrderTime("2026-01-01 10:00:00");
		Price price = new Price();
		price.setProductName("gems");
		price.setCountry("DEFAULT");
		price.setCurrency("USD");
		price.setAmount(1);
		order.addPrice(price);
		PrineVia.getInstance().pay(activity, order, new PaymentResultCallback() {
			@Override
			public void onPaymentSuccess(PaymentResult result) {
				delivered = result;
			}

			@Override
			public void onPaymentFailed(PaymentErrorCode errorCode) {
			}
		});
		PaymentResult result = new PaymentResult();
		result.setOrder(order);
		// The result goes in as STATUS_EXCESS; the test below sees STATUS_FULL come out.
		result.setPaymentState(PaymentState.STATUS_EXCESS);
		// The store keeps the "id" value, not the channel id: pay("17", "c-17") leaves "c-17".
		result.setChannel(new ChannelInfo(new JSONObject().put("channelId", kind).put("id", id)));
		Intent data = new Intent().putExtra(PrineVia.EXTRA_PAYMENT_RESULT, result);
		// Feeds the result as if the payment activity had returned RESULT_PAY_CODE_SUCCESS for
		// REQUEST_PAY_CODE.
		PrineVia.getInstance().ensurePaymentCallback(PrineVia.REQUEST_PAY_CODE, PrineVia.RESULT_PAY_CODE_SUCCESS, data);
		return delivered;
	}

	@Test
	public void onlySomeChannelsAreRemembered() throws Exception {
		SessionStore store = SessionStore.getInstance(activity);
		assertEquals(PaymentState.STATUS_FULL, pay("8", "c-8").getPaymentState());
		// Channel 8 leaves nothing stored.
		assertNull(store.getLastChannelId());
		pay("17", "c-17");
		assertEquals("c-17", store.getLastChannelId());
		// Cleared so the check below proves the third payment delivered a result.
		delivered = null;
		pay("65", "c-65");
		assertEquals("c-65", store.getLastChannelId());
		assertEquals(PaymentState.STATUS_FULL, delivered.getPaymentState());
	}

	@Test
	public void loginIsNeededUntilNameAndToken() {
		SessionStore store = SessionStore.getInstance(activity);
		// Login stays needed until both an access key and a user name are set, and an empty key
		// needs it again.
		assertTrue(store.needsLogin());
		store.setAccessKey("tok");
		assertTrue(store.needsLogin());
		store.setUserName("alice");
		assertFalse(store.needsLogin());
		store.setAccessKey("");
		assertTrue(store.needsLogin());
	}
}
