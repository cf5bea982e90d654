/*
 * Runs each SDK request task against a local PaymentServer and checks both paths a task can
 * report: onPostRun with a parsed answer, even when the server refuses, and onFailedRun with a
 * PaymentException. Every helper builds and signs a request, executes its task with callbacks that
 * fill an Outcome, and waits on it; setUp points BaseRequest at the server URL before init, and
 * tearDown stops the server and clears the setting.
 */
package com.prinevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.prinevia.paysdk.PaymentState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PaymentServer;

/** The SDK's requests against the payment server stand-in: signing, answers and their errors. */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest {

	private PaymentServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		server = new PaymentServer().start();
		System.setProperty(BaseRequest.SERVER_SETTING, server.url());
		BaseRequest.init();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty(BaseRequest.SERVER_SETTING);
	}

	/** What a task reported: its result or its failure. */
	static class Outcome {
		/**
		 * Written by the task callbacks and read by the polling loop, hence volatile; each
		 * callback sets done last, so a reader that sees done also sees result or error.
		 */
		volatile Object result;
		volatile PaymentException error;
		volatile boolean done;

		/**
		 * Waits up to ten seconds, running main-looper work on each pass, and fails if the task
		 * never finished; returns null when the task failed, whose exception is in error.
		 */
		Object await() throws InterruptedException {
			long deadline = System.currentTimeMillis() + 10000;
			while (!done && System.currentTimeMillis() < deadline) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertTrue("task finished", done);
			return result;
		}
	}

	private PreOrderRequest preOrder(String secret) {
		PreOrderRequest r = new PreOrderRequest();
		r.setAppId("app-1");
		r.setOrderId("game-order-1");
		r.setCountry("TH");
		r.setCurrency("THB");
		r.setAmount(35.5);
		r.setProductName("Gems");
		r.setIsCpDeal(1);
		// Signing with a secret other than PaymentServer.SECRET gives the refusal tested below.
		r.setSign(r.buildSign(secret));
		return r;
	}

	private Outcome preOrderTask(PreOrderRequest request) {
		final Outcome o = new Outcome();
		new PreOrderTask(context) {
			@Override
			protected void onPostRun(PreOrderResponse r) {
				o.result = r;
				o.done = true;
			}

			@Override
			protected void onFailedRun(PaymentException e) {
				o.error = e;
				o.done = true;
			}
		}.execute(request);
		return o;
	}

	@Test
	public void signedPreOrderIsAcceptedAndParsed() throws Exception {
		PreOrderRequest request = preOrder(PaymentServer.SECRET);
		// direct pay sets the token fields after signing; the sign still holds
		request.setCyToken(100);
		request.setTokenPay(1);
		PreOrderResponse r = (PreOrderResponse) preOrderTask(request).await();
		assertEquals(0, r.getCode());
		// The server records the cyOrderId it issued with each preorder request, so the parsed id
		// can be checked against it.
		String cyOrderId = server.requests("preorder").get(0).get("cyOrderId");
		assertEquals(cyOrderId, r.getData().getCyOrderId());
		assertEquals(server.url() + "pay", r.getData().getGatewayUrl());
		assertEquals(35.5, r.getPrice().getAmount(), 0.001);
		assertEquals("THB", r.getPaymentInfo().getCurrency());
		assertEquals(107.0, r.getAccount().getNeedGenies(), 0.001);
		ChannelInfo mol = null;
		// Picks the channel with id "40" from the first category; a later match would overwrite an
		// earlier one.
		for (ChannelInfo c : r.getPaymentInfo().getCategories().get(0).getChannels()) {
			if (c.getChannelId().equals("40")) {
				mol = c;
			}
		}
		assertEquals(server.url() + "mol", mol.getVerifyUrl());
		assertEquals("game-1", new org.json.JSONObject(mol.getParams()).getString("gameid"));
	}

	@Test
	public void wrongSignIsRefusedWithTheServersMessage() throws Exception {
		// A refusal still arrives through onPostRun, as a response with code -1 and the server's
		// message, not as an exception.
		PreOrderResponse r = (PreOrderResponse) preOrderTask(preOrder("another-secret")).await();
		assertEquals(-1, r.getCode());
		assertEquals("Wrong sign", r.getMessage());
		assertNull(r.getData());
		assertNull(server.requests("preorder").get(0).get("cyOrderId"));
	}

	@Test
	public void malformedOrIncompleteAnswersFail() throws Exception {
		// route replaces the preorder answer: first an HTML body, then JSON with no data; both end
		// in onFailedRun with SERVER_ERROR.
		server.route("preorder", p -> "<html>busy</html>");
		Outcome o = preOrderTask(preOrder(PaymentServer.SECRET));
		o.await();
		assertEquals(PaymentException.ErrorType.SERVER_ERROR, o.error.getErrorType());
		server.route("preorder", p -> "{\"code\":0,\"message\":\"ok\"}");
		o = preOrderTask(preOrder(PaymentServer.SECRET));
		o.await();
		assertEquals(PaymentException.ErrorType.SERVER_ERROR, o.error.getErrorType());
	}

	@Test
	public void balanceNeedsAKnownToken() throws Exception {
		// An unknown token fails with the server's message; a token from server.login reads a
		// balance of 500.
		PaymentException refused = balance("no-such-token").error;
		assertEquals(PaymentException.ErrorType.SERVER_ERROR, refused.getErrorType());
		assertEquals("Please log in", refused.getMessage());
		assertEquals(500, balance(server.login("alice", "alice-pass")).await());
	}

	private Outcome balance(String token) throws InterruptedException {
		final Outcome o = new Outcome();
		BalanceRequest request = new BalanceRequest();
		request.setToken(token);
		new BalanceQueryTask(context) {
			@Override
			protected void onPostRun(Integer balance) {
				o.result = balance;
				o.done = true;
			}

			@Override
			protected void onFailedRun(PaymentException e) {
				o.error = e;
				o.done = true;
			}
		}.execute(request);
		// Waits here, so callers read result or error directly.
		o.await();
		return o;
	}

	@Test
	public void traceStartsTheChannelAndARefusalIsNoSuccess() throws Exception {
		PreOrderResponse order = (PreOrderResponse) preOrderTask(preOrder(PaymentServer.SECRET)).await();
		TraceResult mol = trace(order, "mol40", PaymentServer.SECRET);
		assertTrue(mol.isSuccess());
		assertEquals(0, mol.getResultCode());
		assertEquals(order.getData().getCyOrderId(), mol.getMyId());
		assertEquals(35.5, mol.getPrice(), 0.001);
		// The same trade signed with a wrong secret still yields a TraceResult, only not a
		// successful one.
		assertFalse(trace(order, "mol40", "another-secret").isSuccess());
	}

	/**
	 * Trade number and session come from the pre-order's data; the task only reports onPostRun, so
	 * a failed run leaves done false and await fails after ten seconds.
	 */
	private TraceResult trace(PreOrderResponse order, String channelCode, String secret) throws InterruptedException {
		final Outcome o = new Outcome();
		PayRequest request = new PayRequest();
		request.setChannelCode(channelCode);
		request.setTradeNo(order.getData().getTradeNo());
		request.setSession(order.getData().getSession());
		request.setSign(request.buildSign(secret));
		new TraceTask(context) {
			@Override
			protected void onPostRun(TraceResult r) {
				o.result = r;
				o.done = true;
			}
		}.execute(request);
		return (TraceResult) o.await();
	}

	@Test
	public void statusIsUnpaidUntilMarkedPaid() throws Exception {
		PreOrderResponse order = (PreOrderResponse) preOrderTask(preOrder(PaymentServer.SECRET)).await();
		String cyOrderId = order.getData().getCyOrderId();
		// An unpaid order answers code 0 with no payment state; after markPaid it is STATUS_FULL
		// with the order's 35.5 as real amount, and an unknown id gives code -1.
		VerifyResponse unpaid = verify(cyOrderId);
		assertEquals(0, unpaid.getCode());
		assertNull(unpaid.getPaymentState());
		assertFalse(unpaid.isConfirmed());
		server.markPaid(cyOrderId);
		VerifyResponse paid = verify(cyOrderId);
		assertEquals(PaymentState.STATUS_FULL, paid.getPaymentState());
		assertTrue(paid.isConfirmed());
		assertEquals(35.5, paid.getRealAmount(), 0.001);
		assertEquals(-1, verify("no-such-order").getCode());
	}

	private VerifyResponse verify(String cyOrderId) throws InterruptedException {
		final Outcome o = new Outcome();
		VerifyRequest request = new VerifyRequest();
		request.setOrderId(cyOrderId);
		request.setAppId("app-1");
		request.setSign(request.sign(PaymentServer.SECRET));
		new VerifyTask(context) {
			@Override
			protected void onPostRun(VerifyResponse r) {
				o.result = r;
				o.done = true;
			}
		}.execute(request);
		return (VerifyResponse) o.await();
	}
}
