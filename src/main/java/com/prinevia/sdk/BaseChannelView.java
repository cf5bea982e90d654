/*
 * Builds a channel's payment panel inside the given container. The constructor reads the channel,
 * order, trace and pre-order data from the arguments, clears the container, inflates the shared
 * form layout into it and finds its parts by resource name. Subclasses hook in through setupViews,
 * which runs once the views are found, and hasCustomForm, which switches to the form view. Both
 * are called from this constructor, so a subclass's own fields are not yet initialised when they
 * run. Results leave through the host activity, which is cast without a check to
 * PrineViaMainActivity and to PaymentErrorHandler.Listener.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.PrineViaMainActivity;

/**
 * A channel's inline form in the payment dialog: the default view (instructions and a confirm
 * button) or the form view (serial and pin inputs and a submit button).
 */
public class BaseChannelView {

	protected Activity activity;
	protected Context context;
	protected ChannelInfo channel;
	protected Order order;
	protected TraceResult trace;
	protected PaymentConfig preorderData;
	protected View defaultView;
	protected View formView;
	protected View extraView;
	protected EditText serialInput;
	protected EditText pinInput;
	protected View submitButton;
	private ViewGroup container;
	private View rootView;
	private ProgressDialog progressDialog;

	public BaseChannelView(Activity activity, View container, Bundle args) {
		this.activity = activity;
		this.context = activity;
		this.container = (ViewGroup) container;
		channel = (ChannelInfo) args.getSerializable("channel");
		order = (Order) args.getSerializable("order");
		trace = (TraceResult) args.getSerializable("trace");
		preorderData = (PaymentConfig) args.getSerializable("preorder_data");
		// Only one channel panel lives in the container at a time, so anything shown there before
		// is dropped.
		this.container.removeAllViews();
		// Inflated with attachToRoot false so the container's layout params apply, and the view is
		// added on the next line; isShowing and close depend on that parent link.
		rootView = LayoutInflater.from(activity).inflate(
				ResUtils.getLayoutId(activity, "com_prinevia_paysdk_channel_form"), this.container, false);
		this.container.addView(rootView);
		defaultView = find("com_prinevia_paysdk_channel_default");
		formView = find("com_prinevia_paysdk_channel_form");
		extraView = find("com_prinevia_paysdk_channel_extra");
		serialInput = (EditText) find("com_prinevia_paysdk_channel_serial");
		pinInput = (EditText) find("com_prinevia_paysdk_channel_pin");
		submitButton = find("com_prinevia_paysdk_channel_submit");
		((TextView) find("com_prinevia_paysdk_channel_instructions")).setText(activity.getString(
				ResUtils.getStringId(activity, "com_prinevia_paysdk_channel_instructions"), channel.getName()));
		find("com_prinevia_paysdk_channel_confirm").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The default confirm button ends the flow as unverified, so the result goes back
				// as STATUS_PROCESSING with the analytics session id.
				onPaymentSuccess(true);
			}
		});
		setupViews();
		if (hasCustomForm()) {
			showForm();
		}
	}

	private View find(String name) {
		return rootView.findViewById(ResUtils.getId(activity, name));
	}

	protected void setupViews() {
	}

	protected boolean hasCustomForm() {
		return false;
	}

	protected void showForm() {
		formView.setVisibility(View.VISIBLE);
		defaultView.setVisibility(View.GONE);
	}

	public boolean isShowing() {
		// True while the root view still has a parent, that is, until close removes it from the
		// container.
		return rootView.getParent() != null;
	}

	public void close() {
		hideKeyboard();
		container.removeView(rootView);
	}

	/** Ends the payment; an unverified payment is reported as processing. */
	protected void onPaymentSuccess(boolean unverified) {
		PaymentResult result = new PaymentResult();
		result.setPaymentState(unverified ? PaymentState.STATUS_PROCESSING : PaymentState.STATUS_FULL);
		result.setOrder(order);
		result.setChannel(channel);
		if (unverified) {
			result.setOperateId(Analytics.sessionId);
		}
		// The server's order id is known only when pre-order data came in the arguments.
		if (preorderData != null) {
			result.setCyOrderId(preorderData.getCyOrderId());
		}
		((PrineViaMainActivity) activity).finishWithResult(result);
	}

	protected void onPaymentError(PaymentErrorCode errorCode) {
		((PaymentErrorHandler.Listener) activity).onPaymentError(errorCode);
	}

	protected void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
	}

	protected void showProgress() {
		// The dialog is created once and reused, and the user cannot dismiss it, so each
		// showProgress needs a matching hideProgress.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(activity.getString(ResUtils.getStringId(activity, "com_prinevia_paysdk_loading")));
		}
		progressDialog.show();
	}

	protected void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
}
