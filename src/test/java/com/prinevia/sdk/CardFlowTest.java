/*
 * Covers the credit-card activity: logging in, paying with a saved or a new card, Back at each
 * step, and the wallet's result screen inside the main activity. Each test starts from a new
 * PayFlow against its server. Where the card activity ends the flow, its result is handed back to
 * flow.main with receiveResult, and only then does PayFlow's callback fill flow.result or
 * flow.error.
 */
package com.prinevia.sdk;

import static com.prinevia.sdk.PayTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.channel.creditcard.CreditCardFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardFlowTest {

	/**
	 * Replaced in setUp for every test, so server, game activity and callback fields are never
	 * shared between tests.
	 */
	private PayFlow flow;

	@Before
	public void setUp() throws Exception {
		flow = new PayFlow();
	}

	@After
	public void tearDown() {
		flow.stop();
	}

	/** Pay, pick the credit card, log in (a wrong password first), pay with a saved card. */
	@Test
	public void paysWithSavedCard() throws Exception {
		flow.pay("player-1");
		flow.pick("Credit card");
		// The card activity comes from the channel picked in flow.main.
		final CreditCardFragmentActivity card = cardFlow(flow.main);

		type(card, "card_user_name", "alice");
		type(card, "card_password", "wrong");
		click(card, "card_login");
		// Login answers asynchronously, so the test polls for the toast instead of checking right
		// after the click.
		waitFor(() -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));
		type(card, "card_password", "alice-pass");
		click(card, "card_login");
		// After a good login the saved-card list fills with the server's two cards.
		waitFor(() -> view(card, "card_list") != null && ((ViewGroup) view(card, "card_list")).getChildCount() == 2);
		// A successful login also stores the user name in the session.
		assertEquals("alice", SessionStore.getInstance(card).getUserName());

		((ViewGroup) view(card, "card_list")).getChildAt(0).performClick();
		// Choosing a saved card shows its details, including the expiry.
		waitFor(() -> text(card, "card_text").contains("12/29"));
		click(card, "card_button");
		waitFor(() -> text(card, "card_text").contains("ending 4242"));
		click(card, "card_button");
		waitFor(() -> text(card, "card_text").contains("processed"));
		click(card, "card_button");
		// The card activity's own result is success before the main activity has seen it.
		assertEquals(PrineVia.RESULT_PAY_CODE_SUCCESS, shadowOf(card).getResultCode());
		// The charge names the saved card by id rather than sending a card number.
		assertEquals("card-1", flow.server.requests("charge").get(0).get("cardId"));

		// Nothing reaches the game's callback until the main activity receives the card's result
		// on the next line.
		assertNull(flow.result);
		shadowOf(flow.main).receiveResult(card.getIntent(), shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
		PaymentResult result = flow.result;
		assertEquals(PaymentState.STATUS_PROCESSING, result.getPaymentState());
		// The result carries the card channel's id and the order's full 65 as the real amount.
		assertEquals("65", result.getChannel().getChannelId());
		assertEquals(65, result.getRealAmount(), 0.001);
	}

	/** The wallet's result screen: shown without the channel dialog, its button ends a paid wallet order with the result. */
	@Test
	public void walletResultScreenEndsTheFlow() throws Exception {
		flow.pay("player-1");
		// Marking the order paid first makes the wallet payment end as paid.
		flow.server.markPaid(flow.cyOrderId());
		flow.view(flow.dialog().getView(), "com_prinevia_paysdk_banlance_root").performClick();
		// Confirms the wallet payment in the dialog that the balance click opened.
		ShadowDialog.getLatestDialog().findViewById(ResUtils.getId(flow.main, "com_mobogenie_mimo_btn_ok")).performClick();
		waitFor(() -> text(flow.main, "card_text").contains("successful"));
		// The result screen replaces the channel dialog rather than sitting on top of it.
		assertFalse(flow.shown());
		click(flow.main, "card_button");
		assertEquals(PaymentState.STATUS_FULL, flow.result.getPaymentState());
		// The wallet result carries channel id "-1" instead of a card channel's id.
		assertEquals("-1", flow.result.getChannel().getChannelId());
		assertEquals(65, flow.result.getRealAmount(), 0.001);
	}

	/** Back on "log in as another user" returns to the cards (8); Back on the cards cancels (9). */
	@Test
	public void backFromOtherUserLoginThenCancel() throws Exception {
		// With a logged-in session the card activity opens on the saved cards, and "other user"
		// can switch to the login.
		SessionStore.getInstance(flow.game).setUserName("alice");
		SessionStore.getInstance(flow.game).setAccessKey(flow.server.login("alice", "alice-pass"));
		// Started directly from the game activity with an orientation extra, without going through
		// a payment.
		final CreditCardFragmentActivity card = start(CreditCardFragmentActivity.class,
				new Intent(flow.game, CreditCardFragmentActivity.class).putExtra("orientation", 1));
		click(card, "card_other_user");
		waitFor(() -> view(card, "card_login"));
		// Only a key-down event is sent, and it is passed straight to onKeyDown.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		card.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		waitFor(() -> view(card, "card_add"));
		// The first Back only steps back from the login to the cards and leaves the activity
		// running.
		assertFalse(card.isFinishing());
		card.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(PrineVia.RESULT_PAY_CODE_ERROR, shadowOf(card).getResultCode());
		// The cancel travels as the "ec" extra next to RESULT_PAY_CODE_ERROR.
		assertEquals(PaymentErrorCode.USER_CANCELED, shadowOf(card).getResultIntent().getSerializableExtra("ec"));
	}

	/** Back on the log-in that opens the flow cancels (9); a declined new card ends with PAYMENT_FAILED (9). */
	@Test
	public void cancelOnLoginAndDeclinedCard() throws Exception {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// No user name is stored yet, so the card activity opens on its login screen.
		CreditCardFragmentActivity login = start(CreditCardFragmentActivity.class,
				new Intent(flow.game, CreditCardFragmentActivity.class).putExtra("orientation", 1));
		waitFor(() -> view(login, "card_login"));
		login.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// Back on this first screen cancels the whole flow instead of stepping back.
		assertEquals(PaymentErrorCode.USER_CANCELED, shadowOf(login).getResultIntent().getSerializableExtra("ec"));

		SessionStore.getInstance(flow.game).setUserName("alice");
		flow.pay("player-1");
		flow.pick("Credit card");
		final CreditCardFragmentActivity card = cardFlow(flow.main);
		click(card, "card_add");
		// A four-digit number is used as the card the server declines.
		type(card, "card_number", "1234");
		type(card, "card_holder", "Alice Test");
		type(card, "card_expiry", "12/29");
		type(card, "card_cvv", "123");
		click(card, "card_next");
		click(card, "card_button");
		// The decline arrives asynchronously, so the test waits for the activity to finish before
		// reading its result.
		waitFor(card::isFinishing);
		assertEquals(PaymentErrorCode.PAYMENT_FAILED, shadowOf(card).getResultIntent().getSerializableExtra("ec"));
	}
}
