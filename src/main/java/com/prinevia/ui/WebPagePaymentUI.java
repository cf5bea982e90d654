/*
 * Runs a payment on a gateway web page inside a WebView and turns the gateway's return redirect
 * into a payment result. onCreateView reads the order, channel, preorder config and pay request
 * from the fragment arguments, then loads the gateway with the request's query string appended.
 * The WebViewClient catches the return URL and calls verify, which asks the server for the order
 * state through VerifyTask. Both the answer and a failed request reach finish, which hands a
 * PaymentResult built by newResult to the hosting main activity.
 */
package com.prinevia.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.utils.Utils;
import com.prinevia.sdk.Analytics;
import com.prinevia.sdk.BaseFragment;
import com.prinevia.sdk.ChannelInfo;
import com.prinevia.sdk.PayRequest;
import com.prinevia.sdk.PaymentConfig;
import com.prinevia.sdk.PaymentErrorHandler;
import com.prinevia.sdk.PaymentException;
import com.prinevia.sdk.VerifyRequest;
import com.prinevia.sdk.VerifyResponse;
import com.prinevia.sdk.VerifyTask;

/**
 * A channel paid on the gateway's web page. When the page goes to its return URL (the gateway
 * URL followed by "/return"), the order state is asked from the server and the payment ends.
 */
public class WebPagePaymentUI extends BaseFragment {

	private WebView webView;
	private Order order;
	private ChannelInfo channel;
	private PaymentConfig preorderData;
	private String returnUrl;
	/**
	 * Set on the first return redirect and never cleared in this class, so one fragment sends at
	 * most one status poll even if the page redirects again.
	 */
	private boolean verifying;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		order = (Order) args.getSerializable("order");
		channel = (ChannelInfo) args.getSerializable("channel");
		preorderData = (PaymentConfig) args.getSerializable("preorder_data");
		String gateway = preorderData.getGatewayUrl();
		returnUrl = gateway + "/return";
		String request = ((PayRequest) args.getSerializable("trace_bean")).toUrl();
		webView = new WebView(getActivity());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Matches by prefix, so a return URL that carries its own query string still
				// counts; returning true keeps the WebView from loading that URL.
				if (!url.startsWith(returnUrl)) {
					return false;
				}
				verify();
				return true;
			}
		});
		// Only the part after the request's first '?' is appended, joined with '&' when the
		// gateway already has a query: gateway "g/pay?x=1" and request "r?a=2" load
		// "g/pay?x=1&a=2". A request without '?' is appended whole, because indexOf gives -1 and
		// substring(0) is the full string.
		webView.loadUrl(gateway + (gateway.contains("?") ? "&" : "?") + request.substring(request.indexOf('?') + 1));
		return webView;
	}

	private void verify() {
		if (verifying) {
			return;
		}
		verifying = true;
		VerifyRequest request = new VerifyRequest();
		request.setOrderId(preorderData.getCyOrderId());
		request.setAppId(Utils.getAppId(getActivity()));
		request.setSessionId(Analytics.sessionId);
		// The signature is made with the order's app secret.
		request.setSign(request.sign(order.getAppSecret()));
		new VerifyTask(getActivity()) {
			@Override
			protected void onPostRun(VerifyResponse response) {
				PaymentState state = response.getPaymentState();
				// Paid needs all three: code 0, a confirmed answer and a part, full or excess
				// state. Code -1, an unconfirmed FULL answer or a null state all end as
				// STATUS_PROCESSING, not as a failure.
				boolean paid = response.getCode() == 0 && response.isConfirmed()
						&& (state == PaymentState.STATUS_PART || state == PaymentState.STATUS_FULL
								|| state == PaymentState.STATUS_EXCESS);
				PaymentResult result = newResult(paid ? state : PaymentState.STATUS_PROCESSING);
				// Real amount, currency and rate are copied only onto paid results.
				if (paid) {
					result.setRealAmount(response.getRealAmount());
					result.setRealCurrency(response.getRealCurrency());
					result.setRate(response.getRate());
				}
				finish(result);
			}

			@Override
			protected void onFailedRun(PaymentException e) {
				super.onFailedRun(e);
				// A failed poll also ends the payment as processing, after the base class has
				// handled the exception.
				finish(newResult(PaymentState.STATUS_PROCESSING));
			}
		}.execute(request);
	}

	private PaymentResult newResult(PaymentState state) {
		PaymentResult result = new PaymentResult();
		result.setPaymentState(state);
		result.setOrder(order);
		result.setChannel(channel);
		result.setCyOrderId(preorderData.getCyOrderId());
		// Only processing results carry the analytics session id as operate id.
		if (state == PaymentState.STATUS_PROCESSING) {
			result.setOperateId(Analytics.sessionId);
		}
		return result;
	}

	private void finish(PaymentResult result) {
		// The answer arrives asynchronously, so the fragment may be detached by then; with no
		// activity the result is dropped.
		if (getActivity() != null) {
			((PrineViaMainActivity) getActivity()).finishWithResult(result);
		}
	}

	@Override
	public boolean handleBackPressed() {
		// Back first walks the page's history; only on the first page does it report
		// USER_CANCELED, and the event is consumed in both cases.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			((PaymentErrorHandler.Listener) getActivity()).onPaymentError(PaymentErrorCode.USER_CANCELED);
		}
		return true;
	}
}
