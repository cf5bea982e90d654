package com.prinevia.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;

/**
 * A screen of the credit card flow: inflates its layout and reports each step to its host, a
 * ResultHost.Listener. Back, while the screen is shown, goes one screen back (8).
 */
public abstract class CardStepFragment extends BaseFragment {

	protected View root;

	protected View inflate(LayoutInflater inflater, ViewGroup container, String layout) {
		root = inflater.inflate(ResUtils.getLayoutId(getActivity(), "com_prinevia_paysdk_" + layout), container, false);
		return root;
	}

	protected View view(String name) {
		return root.findViewById(ResUtils.getId(getActivity(), "com_prinevia_paysdk_" + name));
	}

	protected String text(String name) {
		return ((TextView) view(name)).getText().toString().trim();
	}

	protected String string(String name, Object... args) {
		return getString(ResUtils.getStringId(getActivity(), "com_prinevia_paysdk_" + name), args);
	}

	protected void toast(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}

	protected Bundle args() {
		return getArguments() != null ? getArguments() : new Bundle();
	}

	/** Ignored once the screen has left its host (e.g. a request ending after Back). */
	protected void report(int requestCode, Intent data) {
		if (getActivity() instanceof ResultHost.Listener) {
			((ResultHost.Listener) getActivity()).onFragmentResult(requestCode, data);
		}
	}

	protected void cancel() {
		report(9, new Intent().putExtra("ec", PaymentErrorCode.USER_CANCELED));
	}

	protected void onBack() {
		report(8, null);
	}

	@Override
	public boolean handleBackPressed() {
		if (!isResumed()) {
			return false;
		}
		onBack();
		return true;
	}

	/** The result being prepared for this order: order, channel and the server's order id. */
	static PaymentResult newResult(Bundle args) {
		PaymentResult result = new PaymentResult();
		result.setOrder((Order) args.getSerializable("order"));
		result.setChannel((ChannelInfo) args.getSerializable("channel"));
		PaymentConfig config = (PaymentConfig) args.getSerializable("preorder_data");
		if (config != null) {
			result.setCyOrderId(config.getCyOrderId());
		}
		result.setOperateId(Analytics.sessionId);
		return result;
	}
}
