package com.prinevia.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * The carrier channel (46): the default view, whose confirm button reports the payment as processing.
 */
public class CarrierPaymentFragment extends BaseChannelView {

	public CarrierPaymentFragment(Activity activity, View container, Bundle args) {
		super(activity, container, args);
	}
}
