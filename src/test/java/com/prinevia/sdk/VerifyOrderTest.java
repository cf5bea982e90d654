/*
 * Checks PrineVia.verifyOrder end to end with a PayFlow, whose game activity and server are
 * created in setUp and stopped in tearDown. The verify helper calls verifyOrder and, when no
 * callback has come yet, launches PrineViaMainActivity with the intent the game started, then
 * waits until the shared callback fills the one-slot outcome with a PaymentResult or a
 * PaymentErrorCode.
 */
package com.prinevia.sdk;

import static com.prinevia.sdk.PayTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentResultCallback;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.PrineViaMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VerifyOrderTest {

	private PayFlow flow;
	private final Object[] outcome = new Object[1];
	private final PaymentResultCallback callback = new PaymentResultCallback() {
		@Override
		public void onPaymentSuccess(PaymentResult result) {
			outcome[0] = result;
		}

		@Override
		public void onPaymentFailed(PaymentErrorCode errorCode) {
			outcome[0] = errorCode;
		}
	};

	@Before
	public void setUp() throws Exception {
		flow = new PayFlow();
	}

	@After
	public void tearDown() {
		flow.stop();
	}

	private Object verify(Activity game, PaymentResult result) throws InterruptedException {
		outcome[0] = null;
		PrineVia.getInstance().verifyOrder(game, result, callback);
		// A callback that has already come, as in the offline case, means no activity is launched.
		if (outcome[0] == null) {
			start(PrineViaMainActivity.class, shadowOf(game).getNextStartedActivity());
		}
		return waitFor(() -> outcome[0]);
	}

	/** An unpaid order verifies as processing, a paid one as full; offline is CONNECTION_ERROR. */
	@Test
	public void verifiesOrderState() throws Exception {
		Activity game = flow.game;
		PaymentResult result = new PaymentResult();
		result.setOrder(order());
		// The pre-order made on the server supplies a real cyOrderId for the order.
		result.setCyOrderId(preorder());
		assertEquals(PaymentState.STATUS_PROCESSING, ((PaymentResult) verify(game, result)).getPaymentState());

		flow.server.markPaid(result.getCyOrderId());
		PaymentResult paid = (PaymentResult) verify(game, result);
		assertEquals(PaymentState.STATUS_FULL, paid.getPaymentState());
		assertEquals(1.99, paid.getRealAmount(), 0.001);

		result.setCyOrderId("CY-unknown");
		// An id the server does not know ends as PAYMENT_SERVER_ERROR.
		assertEquals(PaymentErrorCode.PAYMENT_SERVER_ERROR, verify(game, result));

		// With no active network the error comes straight back and no activity is started.
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(PaymentErrorCode.CONNECTION_ERROR, verify(game, result));
		assertNull(shadowOf(game).getNextStartedActivity());
	}
}
