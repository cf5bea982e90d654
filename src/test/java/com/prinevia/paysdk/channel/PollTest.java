/*
 * Runs every canned status answer in ANSWERS through a purchase on two channels and checks both
 * how the purchase ended and how many status requests it made. For each row, check routes "status"
 * to that answer, starts the purchase through the given Callable, and reads the ending from the
 * result intent. All rows share one flow.server, whose recorded requests pile up across rows, so
 * each row's poll count is taken as a difference.
 */
package com.prinevia.paysdk.channel;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.android.easy2pay.Easy2Pay;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.channel.easy2pay.Easy2PayActivity;
import com.prinevia.paysdk.channel.fortumo.FortumoActivity;

import java.io.Serializable;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PaymentServer;

/** The status poll after a purchase: each answer's end, and how many polls ("times" 3 = 4 polls). */
@RunWith(RobolectricTestRunner.class)
public class PollTest extends ChannelTest {

	/**
	 * Each row holds the status body (null for a refused request), the code handed to resultOf
	 * with the purchase's activity, the expected ending, and the expected number of status
	 * requests.
	 */
	private static final Object[][] ANSWERS = {
			{ "{\"paymentState\":\"STATUS_FULL\",\"confirmed\":true,\"realAmount\":65}", 200, PaymentState.STATUS_FULL, 1 },
			{ "{\"paymentState\":\"STATUS_FULL\",\"confirmed\":false}", 201, PaymentErrorCode.PAYMENT_UNCONSUMED, 1 },
			{ "{\"paymentState\":\"STATUS_REFUND\"}", 201, PaymentErrorCode.PAYMENT_FAILED, 1 },
			{ null, 201, PaymentErrorCode.PAYMENT_SERVER_ERROR, 1 },
			{ "{\"paymentState\":\"UNPAID\"}", 200, PaymentState.STATUS_PROCESSING, 4 } };

	private void check(Callable<Activity> purchase) throws Exception {
		for (Object[] answer : ANSWERS) {
			// A null body makes the route answer with a failure; any other body is parsed as JSON
			// and returned as a normal answer.
			flow.server.route("status", p -> answer[0] == null ? PaymentServer.fail("refused")
					: PaymentServer.ok(new org.json.JSONObject((String) answer[0])));
			// The earlier rows' polls are still recorded. For example, if 3 polls were already
			// logged and this row adds 4, the difference 7 − 3 gives the expected 4.
			int before = flow.server.requests("status").size();
			Intent result = resultOf(purchase.call(), (Integer) answer[1]);
			// Error endings come back under "ec" and successful ones under "result". The extra's
			// presence picks the key.
			Serializable end = result.getSerializableExtra(result.hasExtra("ec") ? "ec" : "result");
			// A PaymentResult is compared by its payment state, and an error code is compared as
			// it is.
			assertEquals(answer[2], end instanceof PaymentResult ? ((PaymentResult) end).getPaymentState() : end);
			assertEquals(answer[3], flow.server.requests("status").size() - before);
		}
	}

	@Test
	public void easy2Pay() throws Exception {
		check(() -> {
			Easy2Pay.setNextPaid(true);
			return pick("Easy2Pay", Easy2PayActivity.class);
		});
	}

	@Test
	public void fortumo() throws Exception {
		check(() -> {
			FortumoActivity a = pick("Fortumo", FortumoActivity.class);
			// The click counts only once the view is shown, so the test waits for that first.
			View pay = flow.view(a.getWindow().getDecorView(), "fortumo_pay");
			await(pay::isShown);
			pay.performClick();
			// Firing the sent intent of the SMS that sms() returns lets the channel go on to its
			// status poll.
			sms().getSentIntent().send();
			return a;
		});
	}
}
