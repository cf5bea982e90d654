/*
 * Drives the top-up screens by hand against PayFlow's payment server. One test runs a standalone
 * PrineVia.topUp with its own callback. The other opens a top-up from the insufficient-balance
 * dialog of a running payment. Robolectric only records the activities an activity starts, so each
 * next screen is built from the recorded intent with start(), and each screen's result is passed
 * back to its starter with receiveResult. Every test gets a new PayFlow in setUp and stops it in
 * tearDown.
 */
package com.prinevia.paysdk.topup;

import static com.prinevia.sdk.PayTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.channel.creditcard.CreditCardFragmentActivity;
import com.prinevia.sdk.PayFlow;
import com.prinevia.sdk.ResUtils;
import com.prinevia.sdk.SessionStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TopUpTest {

	private PayFlow flow;

	/**
	 * PayFlow's constructor starts a new server, points BaseRequest.SERVER_SETTING at it and
	 * clears the shared PrineVia instance, so no earlier test's payment leaks in.
	 */
	@Before
	public void setUp() throws Exception {
		flow = new PayFlow();
	}

	@After
	public void tearDown() {
		// Stops the server and clears the server setting, so the next test sets up its own.
		flow.stop();
	}

	/** A logged-in user tops up 550 genies with a new card (an empty CVV refused first); Back cancels. */
	@Test
	public void topsUpWithNewCard() throws Exception {
		Activity game = flow.game;
		// A stored user name plus an access key from the server's own login puts the flow in the
		// logged-in state before the top-up starts.
		SessionStore.getInstance(game).setUserName("alice");
		SessionStore.getInstance(game).setAccessKey(flow.server.login("alice", "alice-pass"));
		// A one-element array lets the anonymous callback write its answer. The slot ends up
		// holding either a PaymentResult or a PaymentErrorCode, and each later assertion expects
		// one or the other.
		final Object[] outcome = new Object[1];
		TopUpResultCallback callback = new TopUpResultCallback() {
			@Override
			public void onTopUpSuccess(PaymentResult result) {
				outcome[0] = result;
			}

			@Override
			public void onTopUpFailed(PaymentErrorCode errorCode) {
				outcome[0] = errorCode;
			}
		};
		PrineVia.getInstance().topUp(game, order(), callback);
		// topUp only records the started intent, so the top-up activity is built from it here.
		TopUpFragmentActivity topUp = start(TopUpFragmentActivity.class, shadowOf(game).getNextStartedActivity());
		// Pay with no package and no channel chosen is refused with the toast checked next.
		click(topUp, "topup_pay");
		assertEquals("Please choose a package and a channel.", ShadowToast.getTextOfLatestToast());
		((RadioGroup) view(topUp, "topup_packages")).getChildAt(1).performClick();
		((RadioGroup) view(topUp, "topup_channels")).getChildAt(0).performClick();
		// Uses the second package and the first channel. The assertions below show that this
		// package is named "550 genies", costs 4.99 and sends "550" as cyToken.
		click(topUp, "topup_pay");

		// The top-up hands the payment to the main payment activity, which is built from the
		// intent the top-up recorded.
		PrineViaMainActivity main = start(PrineViaMainActivity.class, shadowOf(topUp).getNextStartedActivity());
		final CreditCardFragmentActivity card = cardFlow(main);
		click(card, "card_add");
		type(card, "card_number", "4111111111111111");
		type(card, "card_holder", "Alice Test");
		type(card, "card_expiry", "12/29");
		click(card, "card_next");
		// The CVV field was left empty, so Next is refused and the card form stays open.
		assertEquals("Please fill in every field.", ShadowToast.getTextOfLatestToast());
		type(card, "card_cvv", "123");
		click(card, "card_next");
		// The confirmation text names the card by its last four digits, here 1111 from the number
		// typed above.
		waitFor(() -> text(card, "card_text").contains("ending 1111"));
		click(card, "card_button");
		waitFor(() -> text(card, "card_text").contains("processed"));
		click(card, "card_button");
		// The card activity's result code and intent reach the main activity only when passed by
		// hand. This is what makes the callback fire.
		shadowOf(main).receiveResult(card.getIntent(), shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());

		// The cast holds only if the callback's success method ran; an error code in the slot
		// would throw here.
		PaymentResult result = (PaymentResult) outcome[0];
		assertEquals(PaymentState.STATUS_PROCESSING, result.getPaymentState());
		assertEquals("550 genies", result.getOrder().getProductName());
		assertEquals(4.99, result.getRealAmount(), 0.001);
		assertEquals("550", flow.server.requests("preorder").get(0).get("cyToken"));
		assertEquals("4111111111111111", flow.server.requests("charge").get(0).get("number"));
		// A completed top-up also finishes the top-up screen.
		assertTrue(topUp.isFinishing());

		// Reuses the same callback, so the Back below overwrites the earlier result with
		// USER_CANCELED.
		PrineVia.getInstance().topUp(game, order(), callback);
		start(TopUpFragmentActivity.class, shadowOf(game).getNextStartedActivity()).onBackPressed();
		assertEquals(PaymentErrorCode.USER_CANCELED, outcome[0]);
	}

	/** A top-up from the insufficient-balance dialog inside a payment: a paid top-up toasts, the dialog returns, the payment's callback stays. */
	@Test
	public void topUpInsideAPayment() throws Exception {
		SessionStore.getInstance(flow.game).setUserName("alice");
		// Amount 300 is the amount at which the wallet shows the insufficient-balance dialog with
		// its top-up button, as the test's own description says.
		Order big = flow.order("player-1");
		big.setAmount(300);
		PrineVia.getInstance().pay(flow.game, big, flow.callback);
		flow.open();
		PayFlow.await(flow::shown);
		flow.view(flow.dialog().getView(), "com_prinevia_paysdk_banlance_root").performClick();
		// Running the main looper lets the balance click show its dialog before that dialog is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(ResUtils.getId(flow.main, "com_mobogenie_mimo_btn_topup")).performClick();
		// The request is kept so that the top-up's result can be returned to the main activity at
		// the end.
		ShadowActivity.IntentForResult started = shadowOf(flow.main).getNextStartedActivityForResult();
		TopUpFragmentActivity topUp = start(TopUpFragmentActivity.class, started.intent);
		((RadioGroup) view(topUp, "topup_packages")).getChildAt(0).performClick();
		((RadioGroup) view(topUp, "topup_channels")).getChildAt(0).performClick();
		click(topUp, "topup_pay");

		// Completing the top-up starts a second main payment activity, separate from flow.main.
		PrineViaMainActivity inner = start(PrineViaMainActivity.class, shadowOf(topUp).getNextStartedActivity());
		final CreditCardFragmentActivity card = cardFlow(inner);
		((ViewGroup) waitFor(() -> view(card, "card_list") != null && ((ViewGroup) view(card, "card_list")).getChildCount() > 0
				? (ViewGroup) view(card, "card_list") : null)).getChildAt(0).performClick();
		click(card, "card_button");
		waitFor(() -> text(card, "card_text").contains("ending 4242"));
		// Preorder 0 belongs to the outer payment and preorder 1 to the top-up. Marking only the
		// top-up as paid lets the card flow report success.
		flow.server.markPaid(flow.server.requests("preorder").get(1).get("cyOrderId"));
		click(card, "card_button");
		waitFor(() -> text(card, "card_text").contains("successful"));
		click(card, "card_button");
		shadowOf(inner).receiveResult(card.getIntent(), shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
		// The inner main activity turns the successful card result into this toast.
		assertEquals("Top-up successful.", ShadowToast.getTextOfLatestToast());

		// Returning the top-up's result brings back the outer channel dialog.
		shadowOf(flow.main).receiveResult(started.intent, shadowOf(topUp).getResultCode(), shadowOf(topUp).getResultIntent());
		PayFlow.await(flow::shown);
		flow.view(flow.dialog().getView(), "com_prinevia_paysdk_dialog_dismiss").performClick();
		// Closing that dialog reaches flow.callback, which shows that the outer payment's callback
		// outlived the top-up.
		assertEquals(PaymentErrorCode.USER_CANCELED, flow.error);
	}
}
