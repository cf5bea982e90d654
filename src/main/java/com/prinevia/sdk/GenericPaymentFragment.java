package com.prinevia.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * A generic channel (8, 9, 12, 13, 15): the default view, whose confirm button reports the payment as processing.
 */
public class GenericPaymentFragment extends BaseChannelView {

	public GenericPaymentFragment(Activity activity, View container, Bundle args) {
		super(activity, container, args);
	}
}
