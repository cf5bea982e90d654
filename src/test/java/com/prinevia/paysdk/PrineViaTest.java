/*
 * Robolectric tests of the SDK entry point's pay start: the device report sent by init, the price
 * picked from the SIM country, order validation with its tracking event, refusal of a second pay
 * while one runs, and the offline failure. Each test runs against a fresh PaymentServer whose URL
 * is handed to BaseRequest through a system property, with the SDK reset and a Thai SIM. Results
 * come either straight to the shared callback or, once the main activity has been started, through
 * endWith, which feeds an error result back as the activity would.
 */
package com.prinevia.paysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.prinevia.bean.Price;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.sdk.Analytics;
import com.prinevia.sdk.BaseRequest;
import com.prinevia.sdk.PayFlow;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.PaymentServer;

/** PrineVia's start: the device report, price choice, order check, busy flag and its end. */
@RunWith(RobolectricTestRunner.class)
public class PrineViaTest {

	private PaymentServer server;
	private Activity activity;
	/**
	 * Holds the last failure code heard by the callback; calls counts every callback of either
	 * kind.
	 */
	private PaymentErrorCode failed;
	private int calls;

	private final PaymentResultCallback callback = new PaymentResultCallback() {
		@Override
		public void onPaymentSuccess(PaymentResult result) {
			calls++;
		}

		@Override
		public void onPaymentFailed(PaymentErrorCode errorCode) {
			calls++;
			failed = errorCode;
		}
	};

	@Before
	public void setUp() throws Exception {
		server = new PaymentServer().start();
		// The server URL is set before BaseRequest.init and cleared in tearDown, so it does not
		// leak into other tests.
		System.setProperty(BaseRequest.SERVER_SETTING, server.url());
		BaseRequest.init();
		PayFlow.resetSdk();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		setSim("th");
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty(BaseRequest.SERVER_SETTING);
	}

	private void setSim(String iso) {
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSimCountryIso(iso);
	}

	private static Order order() {
		Order order = new Order();
		order.setOrderID("o-1");
		order.setAppSecret(PaymentServer.SECRET);
		order.setCpOrderTime("2026-01-01 10:00:00");
		order.setCpUserId("");
		// Prices for US and TH plus a DEFAULT entry that countries without their own price fall
		// back to.
		order.addPrice(price("US", "USD", 1.99));
		order.addPrice(price("TH", "THB", 65));
		order.addPrice(price("DEFAULT", "EUR", 2.5));
		return order;
	}

	private static Price price(String country, String currency, double amount) {
		Price p = new Price();
		p.setProductName("gems");
		p.setCountry(country);
		p.setCurrency(currency);
		p.setAmount(amount);
		return p;
	}

	/**
	 * Polls for up to 10 seconds, idling the main looper so queued callbacks run, and returns
	 * whatever requests arrived, which may be none.
	 */
	private List<Map<String, String>> await(String path) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (server.requests(path).isEmpty() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return server.requests(path);
	}

	/**
	 * Asserts that the next started activity is the SDK's main activity and returns the order it
	 * was given.
	 */
	private Order startedOrder() {
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PrineViaMainActivity.class.getName(), started.getComponent().getClassName());
		return (Order) started.getSerializableExtra(PrineVia.EXTRA_ORDER);
	}

	private void endWith(PaymentErrorCode code) {
		Intent data = new Intent().putExtra(PrineVia.EXTRA_ERROR_CODE, code);
		// Feeds the payment request code and the error result code into the result handler, as the
		// main activity would on ending.
		PrineVia.getInstance().ensurePaymentCallback(PrineVia.REQUEST_PAY_CODE, PrineVia.RESULT_PAY_CODE_ERROR, data);
	}

	@Test
	public void initReportsTheDevice() throws Exception {
		PrineVia.init(activity);
		List<Map<String, String>> reports = await("deviceinfo");
		assertEquals(1, reports.size());
		JSONObject info = new JSONObject(reports.get(0).get("body"));
		assertEquals("stand-in-app-key", info.getString("appId"));
		// The SIM's lower-case "th" is reported as "TH".
		assertEquals("TH", info.getString("countryIso"));
	}

	@Test
	public void invalidOrderFailsAndIsTracked() throws Exception {
		Order order = order();
		order.setCpOrderTime("");
		PrineVia.getInstance().pay(activity, order, callback);
		// An empty order time fails during pay itself: the failure is already set on return and no
		// activity is started.
		assertEquals(PaymentErrorCode.CHECK_ORDER_FAILED, failed);
		assertNull(shadowOf(activity).getNextStartedActivity());
		Map<String, String> event = await("track").get(0);
		assertEquals("101", event.get("event"));
		assertEquals("CHECK_ORDER_FAILED", event.get("ierr"));
		// The tracking event carries the error code's name, never the order's app secret, and the
		// 32-character analytics session id.
		assertFalse(event.get("extraMsg").contains(PaymentServer.SECRET));
		assertEquals(Analytics.sessionId, event.get("sessionId"));
		assertEquals(32, event.get("sessionId").length());
	}

	@Test
	public void priceFollowsTheSimCountry() {
		PrineVia.getInstance().pay(activity, order(), callback);
		Order sent = startedOrder();
		assertEquals("TH", sent.getCountry());
		assertEquals("THB", sent.getCurrency());
		assertEquals(65, sent.getAmount(), 0);
		endWith(PaymentErrorCode.USER_CANCELED);

		setSim("fr");
		PrineVia.getInstance().pay(activity, order(), callback);
		sent = startedOrder();
		// A French SIM has no FR price, so the DEFAULT price is used: the currency is EUR while
		// the country stays FR.
		assertEquals("FR", sent.getCountry());
		assertEquals("EUR", sent.getCurrency());
	}

	@Test
	public void aSecondPayWaitsForTheFirstToEnd() {
		PrineVia.getInstance().pay(activity, order(), callback);
		startedOrder();
		PrineVia.getInstance().pay(activity, order(), callback);
		// While the first pay runs, a second one starts nothing and fires no callback, so calls
		// stays 0.
		assertNull(shadowOf(activity).getNextStartedActivity());
		// a result for another request code ends nothing
		PrineVia.getInstance().ensurePaymentCallback(PrineVia.REQUEST_TOP_UP_CODE, PrineVia.RESULT_PAY_CODE_ERROR,
				new Intent());
		PrineVia.getInstance().pay(activity, order(), callback);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(0, calls);

		endWith(PaymentErrorCode.USER_CANCELED);
		// Only the pay request code ends the running payment: exactly one callback fires, and the
		// next pay starts the main activity again.
		assertEquals(1, calls);
		assertEquals(PaymentErrorCode.USER_CANCELED, failed);
		PrineVia.getInstance().pay(activity, order(), callback);
		startedOrder();
	}

	@Test
	public void offlinePayFailsWithConnectionError() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, pay fails at once with CONNECTION_ERROR and starts nothing.
		shadowOf(cm).setActiveNetworkInfo(null);
		PrineVia.getInstance().pay(activity, order(), callback);
		assertEquals(PaymentErrorCode.CONNECTION_ERROR, failed);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
