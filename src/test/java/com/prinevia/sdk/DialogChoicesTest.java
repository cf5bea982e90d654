/*
 * Covers the channel dialog's non-card choices. These are a web-banking page shown in a WebView
 * inside the main activity, the wallet with its low-balance login, the user center, the about-us
 * link, a questionnaire page, and the channel icons. Pages are found by searching the main root
 * for a WebView. Started activities are built by hand from recorded intents, and results are
 * handed back with receiveResult. Each test uses a new PayFlow and stops it afterwards.
 */
package com.prinevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.usercenter.ui.UserCenterActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The dialog's other choices: web page, wallet, user center, about us, questionnaire, icons. */
@RunWith(RobolectricTestRunner.class)
public class DialogChoicesTest {

	private PayFlow flow;

	@Before
	public void setUp() throws Exception {
		flow = new PayFlow();
	}

	@After
	public void tearDown() {
		flow.stop();
	}

	/**
	 * Returns null when no WebView is under the main root, which the tests use to tell whether a
	 * page is showing or closed.
	 */
	private WebView webView() {
		return PayFlow.find(flow.main.findViewById(ResUtils.getId(flow.main, "com_prinevia_activity_main_root")),
				WebView.class);
	}

	@Test
	public void webPagePaysWhenThePageReturns() throws Exception {
		flow.pay("");
		flow.pick("Online banking");
		PayFlow.await(() -> webView() != null);
		String page = shadowOf(webView()).getLastLoadedUrl();
		// The URL is the failure message, so a wrong page shows up in the report.
		assertTrue(page, page.startsWith(flow.server.url() + "pay?") && page.contains("tradeNo="));
		// Downloads the page the WebView loaded and takes the target of the link with id "pay".
		Matcher pay = Pattern.compile("id=\"pay\" href=\"([^\"]+)\"").matcher(HttpHelper.getInstance().get(page));
		assertTrue(pay.find());
		// The order is marked paid before the page returns, so the status that follows is paid.
		flow.server.markPaid(flow.cyOrderId());
		// The href is HTML-escaped, so "&amp;" becomes "&" before the link is handed to the
		// WebViewClient as a navigation.
		shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), pay.group(1).replace("&amp;", "&"));
		PayFlow.await(() -> flow.result != null);
		assertEquals(PaymentState.STATUS_FULL, flow.result.getPaymentState());
	}

	@Test
	public void backOnTheWebPageCancelsItAndShowsTheDialog() {
		flow.pay("");
		flow.pick("Online banking");
		PayFlow.await(() -> webView() != null);
		// Back is sent to the main activity itself, which closes the page and brings the dialog
		// back without a result.
		flow.main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		PayFlow.await(() -> webView() == null && flow.shown());
		assertNull(flow.result);
	}

	@Test
	public void emptyWalletLogsInThenPaysAfterMakeSure() {
		flow.pay("");
		flow.view(flow.dialog().getView(), "com_prinevia_paysdk_banlance_root").performClick();
		// With no user logged in, the balance click opens a dialog that offers a login.
		Dialog lowBalance = ShadowDialog.getLatestDialog();
		lowBalance.findViewById(ResUtils.getId(flow.main, "com_mobogenie_mimo_btn_login")).performClick();
		Intent started = shadowOf(flow.main).getNextStartedActivityForResult().intent;
		// The login starts the user center with mode 1.
		assertEquals(1, started.getIntExtra("mode", 0));
		Activity center = Robolectric.buildActivity(UserCenterActivity.class, started).setup().get();
		((EditText) center.findViewById(ResUtils.getId(center, "com_prinevia_paysdk_card_user_name"))).setText("alice");
		EditText password = center.findViewById(ResUtils.getId(center, "com_prinevia_paysdk_card_password"));
		password.setText("wrong");
		View login = center.findViewById(ResUtils.getId(center, "com_prinevia_paysdk_card_login"));
		login.performClick();
		// After a failed login the test waits for both the toast and the re-enabled button, and
		// checks that the user center stays open.
		PayFlow.await(() -> ShadowToast.getLatestToast() != null && login.isEnabled());
		assertFalse(center.isFinishing());
		password.setText("alice-pass");
		login.performClick();
		PayFlow.await(center::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(center).getResultCode());
		// The main activity gets RESULT_OK with no data, and the dialog then refreshes on its own.
		shadowOf(flow.main).receiveResult(started, Activity.RESULT_OK, null);

		// After login the dialog returns and shows the user's balance starting with 500.
		PayFlow.await(() -> flow.shown() && ((TextView) flow.view(flow.dialog().getView(),
				"com_prinevia_paysdk_banlenth")).getText().toString().startsWith("500"));
		assertEquals("alice", ((TextView) flow.view(flow.dialog().getView(), "com_prinevia_paysdk_user_name")).getText());
		flow.view(flow.dialog().getView(), "com_prinevia_paysdk_banlance_root").performClick();
		ShadowDialog.getLatestDialog().findViewById(ResUtils.getId(flow.main, "com_mobogenie_mimo_btn_ok")).performClick();
		// Paying the 65 THB order from the wallet ends with PAYMENT_FAILED, as the server answers
		// here.
		PayFlow.await(() -> flow.error != null);
		assertEquals(PaymentErrorCode.PAYMENT_FAILED, flow.error);
		// The trace request records the wallet as the channel.
		assertEquals("wallet", flow.server.requests("trace").get(0).get("channelCode"));
	}

	@Test
	public void userCenterShowsTheAccountAndAboutUsOpensTheBrowser() {
		flow.pay("player-1");
		// The user name is stored after the dialog is already shown, and the user center still
		// reads it when it is built.
		SessionStore.getInstance(flow.main).setUserName("alice");
		// About us starts a VIEW intent, which is an external browser rather than an activity of
		// the SDK.
		flow.view(flow.dialog().getView(), "com_prinevia_paysdk_about_us").performClick();
		Intent browser = shadowOf(flow.main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		flow.view(flow.dialog().getView(), "com_prinevia_paysdk_user_center_layout").performClick();
		ShadowActivity.IntentForResult started = shadowOf(flow.main).getNextStartedActivityForResult();
		// The user center is started for a result under PrineVia's request code.
		assertEquals(PrineVia.REQUEST_USER_CENTER_CODE, started.requestCode);
		Activity center = Robolectric.buildActivity(UserCenterActivity.class, started.intent).setup().get();
		assertEquals("alice", ((TextView) center.findViewById(ResUtils.getId(center, "com_prinevia_paysdk_account_name")))
				.getText().toString());
		// The account id shown includes 1001.
		assertTrue(((TextView) center.findViewById(ResUtils.getId(center, "com_prinevia_paysdk_account_id"))).getText()
				.toString().contains("1001"));
	}

	@Test
	public void questionnaireHidesTheDialogUntilBack() {
		flow.pay("");
		// A questionnaire page hides the dialog while it is open.
		flow.main.showQuestionnaire(flow.server.url() + "questionnaire");
		PayFlow.await(() -> webView() != null && !flow.shown());
		assertEquals(flow.server.url() + "questionnaire", shadowOf(webView()).getLastLoadedUrl());
		flow.main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back closes the page and brings the dialog back.
		PayFlow.await(() -> webView() == null && flow.shown());
	}

	@Test
	public void iconsAreBundledOrLoadedAndCached() {
		flow.pay("");
		ArrayList<View> found = new ArrayList<View>();
		// Channel icons are found by their content description, which carries the channel name.
		flow.dialog().getView().findViewsWithText(found, "Online banking", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		ImageView loaded = (ImageView) found.get(0);
		PayFlow.await(() -> loaded.getDrawable() != null);
		// A downloaded icon is also written to a "thumbs" folder in the cache directory.
		assertTrue(new File(flow.main.getCacheDir(), "thumbs").list().length > 0);
		found.clear();
		flow.dialog().getView().findViewsWithText(found, "Zest", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		// This icon comes from a bundled drawable, matched by resource id, rather than from a
		// download.
		assertEquals(ResUtils.getDrawableId(flow.main, "com_prinevia_paysdk_icon_zest"),
				shadowOf(((ImageView) found.get(0)).getDrawable()).getCreatedFromResId());
		// The icons request sent a path to the server.
		assertNotNull(flow.server.requests("icons").get(0).get("path"));
	}
}
