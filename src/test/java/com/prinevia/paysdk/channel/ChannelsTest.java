/*
 * Robolectric tests that follow each channel which leaves the channel dialog, from the pick to the
 * game's callback, on the PayFlow harness from ChannelTest. Each test drives one channel through
 * an unpaid and a paid run, or a cancel or a refusal, checking the result code and error extra,
 * the SMS destination and text, the number of status polls on the test server, and the channel id
 * remembered in SessionStore. Paid runs mark the order paid on the server before the result or
 * SMS-sent intent is delivered, so the following status poll finds it paid.
 */
package com.prinevia.paysdk.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.telephony.SmsManager;

import com.android.easy2pay.Easy2Pay;
import com.mopay.android.api.MopayActivity;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentResultCallback;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.channel.easy2pay.Easy2PayActivity;
import com.prinevia.paysdk.channel.fortumo.FortumoActivity;
import com.prinevia.paysdk.channel.fortumoapi.FortumoApi;
import com.prinevia.paysdk.channel.mopay.MobilePayActivity;
import com.prinevia.sdk.PayFlow;
import com.prinevia.sdk.ResUtils;
import com.prinevia.sdk.SessionStore;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

import stubs.PaymentServer;

/** Each channel that leaves the dialog, from the pick to the game's callback. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest extends ChannelTest {

	@Test
	public void mopaySdk() throws Exception {
		// the stand-in SDK answers its cancel status: back to the dialog
		MobilePayActivity unpaid = pick("Mopay", MobilePayActivity.class);
		// The unpaid run finishes with result code 201 and USER_CANCELED in the "ec" extra.
		assertEquals(PaymentErrorCode.USER_CANCELED, resultOf(unpaid, 201).getSerializableExtra("ec"));
		MopayActivity.setNextPaid(true);
		flow.server.markPaid(flow.cyOrderId());
		// pick reuses the intent already captured in started, so this builds a second activity
		// from the same start instead of picking again.
		MobilePayActivity paid = pick("Mopay", MobilePayActivity.class);
		handBack(paid);
		await(() -> flow.result != null);
		assertEquals(PaymentState.STATUS_FULL, flow.result.getPaymentState());
	}

	@Test
	public void easy2Pay() throws Exception {
		Easy2PayActivity unpaid = pick("Easy2Pay", Easy2PayActivity.class);
		// This channel's unpaid run reports PAYMENT_FAILED; handing it back shows the channel
		// dialog again.
		assertEquals(PaymentErrorCode.PAYMENT_FAILED, resultOf(unpaid, 201).getSerializableExtra("ec"));
		handBack(unpaid);
		await(() -> flow.dialog() != null && flow.dialog().isVisible());
		Easy2Pay.setNextPaid(true);
		flow.server.markPaid(flow.cyOrderId());
		handBack(pick("Easy2Pay", Easy2PayActivity.class));
		await(() -> flow.result != null);
		// The paid result carries the order's real amount, 65.
		assertEquals(65, flow.result.getRealAmount(), 0);
	}

	@Test
	public void fortumo() throws Exception {
		FortumoActivity a = pick("Fortumo", FortumoActivity.class);
		await(() -> flow.view(a.getWindow().getDecorView(), "fortumo_pay").isShown());
		// The price shows the double amount with its currency, so 65 THB reads "65.0 THB".
		assertEquals("65.0 THB", flow.<android.widget.TextView>view(a.getWindow().getDecorView(), "fortumo_price").getText().toString());
		flow.view(a.getWindow().getDecorView(), "fortumo_pay").performClick();
		TextSmsParams sms = sms();
		assertEquals("17001", sms.getDestinationAddress());
		// The SMS goes to 17001 and its text ends with the server's order id.
		assertEquals("PAY fortumo17 SSC" + flow.cyOrderId(), sms.getText());
		flow.server.markPaid(flow.cyOrderId());
		sms.getSentIntent().send();
		handBack(a);
		await(() -> flow.result != null);
		// A paid channel is remembered as the last channel, here "c17".
		assertEquals("c17", SessionStore.getInstance(a).getLastChannelId());
	}

	/** Picks Fortumo SMS and taps its dialog's confirm; returns the dialog. */
	private Dialog confirmFortumoSms() throws InterruptedException {
		flow.pay("player-1");
		flow.pick("Fortumo SMS");
		int confirm = ResUtils.getId(flow.main, "confirm");
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(confirm) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(confirm).performClick();
		return dialog;
	}

	@Test
	public void fortumoSms() throws Exception {
		confirmFortumoSms();
		TextSmsParams sms = sms();
		assertEquals("PAY fsms79 SSC" + flow.cyOrderId(), sms.getText());
		flow.server.markPaid(flow.cyOrderId());
		sms.getSentIntent().send();
		await(() -> flow.result != null);
		assertEquals(PaymentState.STATUS_FULL, flow.result.getPaymentState());
		// The paid SMS channel is remembered as "c79", which the following pay relies on.
		assertEquals("c79", SessionStore.getInstance(flow.main).getLastChannelId());
		// the next plain pay reopens it without a pick
		Order order = flow.main.getIntent().getSerializableExtra(PrineVia.EXTRA_ORDER, Order.class);
		PrineVia.getInstance().pay(flow.game, order, new PaymentResultCallback() {
			public void onPaymentSuccess(PaymentResult result) {
			}

			public void onPaymentFailed(PaymentErrorCode errorCode) {
			}
		});
		Robolectric.buildActivity(PrineViaMainActivity.class, shadowOf(flow.game).getNextStartedActivity()).setup();
		// The new main activity goes straight to a second prepay without any pick.
		await(() -> flow.server.requests("prepay").size() == 2);
	}

	/** Cancel confirmed on the wait screen while the next poll is queued: no poll after it. */
	@Test
	public void fortumoSmsCancelStopsThePolls() throws Exception {
		// The SMS-sent intent starts the status polling.
		Dialog dialog = confirmFortumoSms();
		sms().getSentIntent().send();
		// The API singleton's private handler is read by reflection so the test can wait until
		// message 2, the queued next poll, is pending.
		Field field = FortumoApi.class.getDeclaredField("handler");
		field.setAccessible(true);
		Handler handler = (Handler) field.get(FortumoApi.getInstance());
		PayFlow.await(() -> handler.hasMessages(2));
		dialog.findViewById(ResUtils.getId(flow.main, "btn_cancel")).performClick();
		// Cancel asks, confirm accepts; the toast shows that the cancel went through.
		dialog.findViewById(ResUtils.getId(flow.main, "btn_confirm")).performClick();
		await(() -> ShadowToast.getLatestToast() != null);
		// The sleep gives any stray poll time to arrive before the count is checked.
		Thread.sleep(200);
		// Only the first poll reached the server, and no result was delivered.
		assertEquals(1, flow.server.requests("status").size());
		assertNull(flow.result);
	}

	@Test
	public void mopaySms() throws Exception {
		flow.pay("player-1");
		flow.pick("Mopay SMS");
		TextSmsParams sms = sms();
		assertEquals("4545", sms.getDestinationAddress());
		// The SMS goes to 4545 with the order id as its last word.
		assertEquals("PAY GAME " + flow.cyOrderId(), sms.getText());
		// unpaid: 1 + successRetryCount (3) polls, then the error and the dialog again
		sms.getSentIntent().send();
		// Four polls in all, then the dialog again with neither a result nor an error.
		await(() -> flow.dialog() != null && flow.dialog().isVisible() && flow.server.requests("status").size() == 4);
		assertNull(flow.result);
		assertNull(flow.error);
		// picked again and paid: the sent SMS starts one poll, not one per pick
		flow.pick("Mopay SMS");
		flow.server.markPaid(flow.cyOrderId());
		sms().getSentIntent().send();
		await(() -> flow.result != null);
		// Four unpaid polls plus the single poll of the paid run make 5.
		assertEquals(5, flow.server.requests("status").size());
	}

	/** Direct pay to Fortumo SMS, the first in the process, with the prepay refused: no crash, the app hears PAYMENT_FAILED. */
	@Test
	public void fortumoSmsRefusedPrepayEndsDirectPay() throws Exception {
		// The singleton is cleared so this direct pay is the first use of the channel in the
		// process.
		PayFlow.clearInstance(FortumoApi.class);
		// The server refuses the prepay, so no SMS can be sent.
		flow.server.route("prepay", p -> PaymentServer.fail("no SMS price here"));
		flow.directPay("{\"channelId\":\"c79\"}");
		await(() -> flow.error != null);
		assertEquals(PaymentErrorCode.PAYMENT_FAILED, flow.error);
		assertEquals(ResUtils.getString(flow.main, "com_mobogenie_paysdk_pay_error"), ShadowToast.getTextOfLatestToast());
		// Besides the error callback and the toast, no receiver is left registered for the
		// SMS-sent action.
		assertTrue(shadowOf(flow.main.getApplication()).getReceiversForIntent(new Intent("com.prinevia.sdk.sms.sended")).isEmpty());
	}

	/** Direct pay to Mopay SMS left unpaid: one SMS, then the app's error callback. */
	@Test
	public void mopaySmsUnpaidEndsDirectPay() throws Exception {
		// Direct pay goes straight to channel c80 without the dialog.
		flow.directPay("{\"channelId\":\"c80\"}");
		sms().getSentIntent().send();
		await(() -> flow.error != null);
		assertEquals(PaymentErrorCode.CHECK_ORDER_FAILED, flow.error);
		// sms() cleared the last sent message, so null here means no second SMS followed.
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}
}
