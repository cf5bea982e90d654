/*
 * Drives GTPaymentManager.buyItem through the PrineVia payment screens to the engine, using a
 * local PaymentServer whose URL is set as "prinevia.server" before the game activity is built.
 * buyOnWebPage walks the whole web page channel: it opens the started PrineViaMainActivity, picks
 * the online banking entry, reads the pay link from the page and follows it, with the order marked
 * paid or not; the tests then check the engine calls and the last toast.
 */
package peldelin.AddOn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static peldelin.AddOn.GTShadows.*;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.sdk.HttpHelper;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.PaymentServer;

/** GTPaymentManager.buyItem(name, cents) through PrineVia to the engine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GTShadows.Payment.class, GTShadows.Net.class, GTShadows.ThirdLib.class})
public class GTPaymentTest {
	private PaymentServer server;

	@After
	public void tearDown() {
		// server stays null when start was never reached.
		if (server != null) server.stop();
		System.clearProperty("prinevia.server");
	}

	private GTActivity start() throws Exception {
		server = new PaymentServer().start();
		System.setProperty("prinevia.server", server.url());
		return build(true).setup().get();
	}

	private static WebView find(View v) {
		// Depth-first: children are searched before the view itself, and the first WebView found
		// is returned.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView found = find(((ViewGroup) v).getChildAt(i));
			if (found != null) return found;
		}
		return v instanceof WebView ? (WebView) v : null;
	}

	/** Buys on the web page channel; the page returns with the order paid or not. */
	private void buyOnWebPage(boolean bPaid) throws Exception {
		GTActivity game = start();
		GTPaymentManager.buyItem("gems", 199);
		idle();
		PrineViaMainActivity main = Robolectric.buildActivity(PrineViaMainActivity.class,
				shadowOf(game).getNextStartedActivity()).setup().get();
		ArrayList<View> found = new ArrayList<>();
		waitFor(() -> {
			Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("payment");
			if (dialog != null && dialog.getView() != null)
				dialog.getView().findViewsWithText(found, "Online banking", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
			return !found.isEmpty();
		});
		found.get(0).performClick();
		View root = main.getWindow().getDecorView();
		waitFor(() -> find(root) != null);
		WebView page = find(root);
		// Fetches the page the WebView loaded and pulls out the href of the element with id "pay".
		Matcher pay = Pattern.compile("id=\"pay\" href=\"([^\"]+)\"").matcher(HttpHelper.getInstance().get(shadowOf(page).getLastLoadedUrl()));
		assertTrue(pay.find());
		if (bPaid) server.markPaid(server.requests("preorder").get(0).get("cyOrderId"));
		// The href is HTML-escaped, so "&amp;" is undone before the link is handed to the
		// WebViewClient as a navigation.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, pay.group(1).replace("&amp;", "&"));
		waitFor(() -> main.isFinishing());
		idle();
	}

	@Test
	public void paidWebPageReachesTheEngine() throws Exception {
		buyOnWebPage(true);
		assertEquals(1, calls.size());
		// One success call with a 32-hex-digit id and the item name, plus a success toast.
		assertTrue(calls.get(0), calls.get(0).matches("billingSuccess:[0-9a-f]{32}#gems"));
		assertEquals("Payment Success gems", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unpaidWebPageOnlyToastsProcessing() throws Exception {
		buyOnWebPage(false);
		assertTrue(calls.isEmpty());
		// An unpaid order sends nothing to the engine; the toast carries STATUS_PROCESSING.
		assertEquals("Payment  STATUS_PROCESSING", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offlinePurchaseFails() throws Exception {
		GTActivity game = start();
		// Without a network the purchase ends in billingFailed and a CONNECTION_ERROR toast.
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		GTPaymentManager.buyItem("gems", 199);
		waitFor(() -> !calls.isEmpty());
		assertEquals("billingFailed:", calls.get(0));
		assertEquals("Payment Failed :CONNECTION_ERROR", ShadowToast.getTextOfLatestToast());
	}
}
