package com.prinevia.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentResultCallback;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.PrineViaMainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import stubs.PaymentServer;

/** Test helper: the game pays 65 THB through PrineVia.pay against the server stand-in; the screens are used by hand. */
public class PayFlow {

	public final PaymentServer server;
	public final Activity game;
	public PrineViaMainActivity main;
	public PaymentResult result;
	public PaymentErrorCode error;

	public PayFlow() throws Exception {
		server = new PaymentServer().start();
		System.setProperty(BaseRequest.SERVER_SETTING, server.url());
		resetSdk();
		game = Robolectric.buildActivity(Activity.class).setup().get();
		PrineVia.init(game);
	}

	/** A fresh SDK: an earlier test's unfinished payment would make pay() ignore the next one. */
	public static void resetSdk() throws ReflectiveOperationException {
		clearInstance(PrineVia.class);
	}

	/** Drops the type's shared instance, so the next getInstance() makes a new one. */
	public static void clearInstance(Class<?> type) throws ReflectiveOperationException {
		Field instance = type.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	public void stop() {
		server.stop();
		System.clearProperty(BaseRequest.SERVER_SETTING);
	}

	/** Starts the payment for the game's user and waits for the channel dialog. */
	public View pay(String cpUserId) {
		PrineVia.getInstance().pay(game, order(cpUserId), callback);
		open();
		await(this::shown);
		return dialog().getView();
	}

	/** Starts a direct pay of the game's order with that product detail (the channel and token fields). */
	public void directPay(String productDetail) {
		Order order = order("");
		order.setProductDetail(productDetail);
		PrineVia.getInstance().directPay(game, order, callback);
		open();
	}

	/** The game's order: 65 THB of gems in TH. */
	public Order order(String cpUserId) {
		Order order = new Order();
		order.setOrderID("o-1");
		order.setAppSecret(PaymentServer.SECRET);
		order.setCpOrderTime("2026-01-01 10:00:00");
		order.setCpUserId(cpUserId);
		order.setProductName("gems");
		order.setCountry("TH");
		order.setCurrency("THB");
		order.setAmount(65);
		return order;
	}

	public final PaymentResultCallback callback = new PaymentResultCallback() {
		@Override
		public void onPaymentSuccess(PaymentResult r) {
			result = r;
		}

		@Override
		public void onPaymentFailed(PaymentErrorCode e) {
			error = e;
		}
	};

	/** Builds the payment screen the game started. */
	public void open() {
		Intent started = shadowOf(game).getNextStartedActivity();
		main = Robolectric.buildActivity(PrineViaMainActivity.class, started).setup().get();
	}

	public boolean shown() {
		return dialog() != null && dialog().isVisible();
	}

	public PaymentChannelDialogFragment dialog() {
		return (PaymentChannelDialogFragment) main.getSupportFragmentManager().findFragmentByTag("payment");
	}

	public String cyOrderId() {
		return server.requests("preorder").get(0).get("cyOrderId");
	}

	/** Clicks the dialog's channel icon with that name. */
	public void pick(String name) {
		ArrayList<View> found = new ArrayList<View>();
		dialog().getView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		found.get(0).performClick();
	}

	public <T extends View> T view(View root, String id) {
		return root.findViewById(ResUtils.getId(main, id));
	}

	/** The first view of that class under root, depth first. */
	public static <T> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public static void await(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
