/*
 * Exercises the inline forms that open inside the channel dialog. Card channels take a PIN and,
 * for some, a serial. Generic and carrier channels have a single confirm button. Each test opens a
 * form through open(), then drives the form's fields and buttons. It then checks what the server
 * received and what reached flow.result or flow.error.
 */
package com.prinevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.prinevia.paysdk.PaymentState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The dialog's inline forms: MOL cards, generic and carrier channels. */
@RunWith(RobolectricTestRunner.class)
public class ChannelFormsTest {

	/**
	 * A new PayFlow per test, with its own server and request log.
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

	/** Opens the channel's form and returns the dialog's view. */
	private View open(String name) {
		// Pays with an empty player id and waits for the channel dialog.
		View dialog = flow.pay("");
		flow.pick(name);
		// The form loads after the click, so the test waits for its container to appear.
		PayFlow.await(() -> flow.view(dialog, "com_prinevia_paysdk_channel_default") != null);
		// Returns the dialog's root so callers can look up the form's fields by id.
		return dialog;
	}

	@Test
	public void molCardIsCheckedAndPaysOnceMarkedPaid() {
		View dialog = open("Zest");
		EditText serial = flow.view(dialog, "com_prinevia_paysdk_channel_serial");
		EditText pin = flow.view(dialog, "com_prinevia_paysdk_channel_pin");
		View submit = flow.view(dialog, "com_prinevia_paysdk_channel_submit");
		// This channel asks for a serial as well as a PIN.
		assertEquals(View.VISIBLE, serial.getVisibility());
		// With both fields empty, only the PIN gets the warning animation, so the PIN is checked
		// first.
		submit.performClick();
		assertNotNull(pin.getAnimation());
		pin.setText("1234");
		submit.performClick();
		// Once the PIN is filled, the empty serial is the field flagged next.
		assertNotNull(serial.getAnimation());
		// Neither refused submit reached the server.
		assertEquals(0, flow.server.requests("mol").size());

		serial.setText("S-1");
		submit.performClick();
		// The card answer only shows a toast and ends neither callback, because the order is not
		// yet paid.
		PayFlow.await(() -> ShadowToast.getLatestToast() != null);
		assertNull(flow.result);
		assertNull(flow.error);
		// On this channel the PIN is sent as "pin_no".
		assertEquals("1234", flow.server.requests("mol").get(0).get("pin_no"));
		// the analytics event names the channel and the answer, not the card
		PayFlow.await(() -> flow.server.requests("track").stream().anyMatch(t -> "104".equals(t.get("event"))));
		// The expected extraMsg joins the lower-case channel name with the server's response code.
		assertTrue(flow.server.requests("track").stream().anyMatch(t -> "zest,resp:1".equals(t.get("extraMsg"))));

		// A second submit after the order is paid ends the payment as paid.
		flow.server.markPaid(flow.cyOrderId());
		submit.performClick();
		PayFlow.await(() -> flow.result != null);
		assertEquals(PaymentState.STATUS_FULL, flow.result.getPaymentState());
		assertEquals("43", flow.result.getChannel().getChannelId());
	}

	@Test
	public void twelveCallAsksOnlyForThePin() {
		View dialog = open("12Call");
		// This channel hides the serial field and asks for the PIN alone.
		assertEquals(View.GONE, flow.view(dialog, "com_prinevia_paysdk_channel_serial").getVisibility());
		((EditText) flow.view(dialog, "com_prinevia_paysdk_channel_pin")).setText("99");
		flow.view(dialog, "com_prinevia_paysdk_channel_submit").performClick();
		PayFlow.await(() -> flow.server.requests("mol").size() == 1);
		// Unlike Zest, where the PIN goes as "pin_no", here it is sent as "cardno".
		assertEquals("99", flow.server.requests("mol").get(0).get("cardno"));
	}

	/** An answer without a reason code is no success. */
	@Test
	public void molAnswerWithoutReasonCodeFails() {
		View dialog = open("12Call");
		// The card route answers with an empty JSON object, which has no reason code.
		flow.server.route("mol", p -> "{}");
		((EditText) flow.view(dialog, "com_prinevia_paysdk_channel_pin")).setText("99");
		flow.view(dialog, "com_prinevia_paysdk_channel_submit").performClick();
		PayFlow.await(() -> ShadowToast.getLatestToast() != null);
		// A toast appears but no success result is delivered.
		assertNull(flow.result);
	}

	@Test
	public void genericConfirmEndsAsProcessing() {
		View dialog = open("ATM");
		// Confirming a generic channel ends at once as processing, without polling until paid.
		flow.view(dialog, "com_prinevia_paysdk_channel_confirm").performClick();
		PayFlow.await(() -> flow.result != null);
		assertEquals(PaymentState.STATUS_PROCESSING, flow.result.getPaymentState());
		// The result carries the server's order id taken from the preorder.
		assertEquals(flow.cyOrderId(), flow.result.getCyOrderId());
	}

	/** With needConfirm the server's result ends it: paid, with the game's order and the channel. */
	@Test
	public void confirmedResultCarriesOrderAndChannel() throws Exception {
		// needConfirm makes the confirm wait for the server's result instead of ending as
		// processing.
		flow.server.setNeedConfirm(true);
		View dialog = open("Phone bill");
		// The order is marked paid before the confirm, so the server's answer is paid.
		flow.server.markPaid(flow.cyOrderId());
		flow.view(dialog, "com_prinevia_paysdk_channel_confirm").performClick();
		PayFlow.await(() -> flow.result != null);
		assertEquals(PaymentState.STATUS_FULL, flow.result.getPaymentState());
		// The result keeps the game's own order, product name "gems", next to the channel id.
		assertEquals("gems", flow.result.getOrder().getProductName());
		assertEquals("46", flow.result.getChannel().getChannelId());
	}

	@Test
	public void carrierFormClosesOnBackThenConfirms() {
		View dialog = open("Phone bill");
		View area = flow.view(dialog, "com_prinevia_paysdk_channels_area");
		// Back on the open form only empties the form area and leaves the payment running, so no
		// error is reported.
		flow.dialog().getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, ((ViewGroup) area).getChildCount());
		assertNull(flow.error);
		// The same channel can be picked again after Back, and its confirm still ends the payment.
		flow.pick("Phone bill");
		PayFlow.await(() -> flow.view(dialog, "com_prinevia_paysdk_channel_confirm") != null);
		flow.view(dialog, "com_prinevia_paysdk_channel_confirm").performClick();
		PayFlow.await(() -> flow.result != null);
		assertEquals(PaymentState.STATUS_PROCESSING, flow.result.getPaymentState());
	}
}
