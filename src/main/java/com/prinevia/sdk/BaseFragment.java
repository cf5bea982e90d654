package com.prinevia.sdk;

import android.support.v4.app.Fragment;

import com.prinevia.errorcode.PaymentErrorCode;

/**
 * A screen of the payment flow. The host activity offers it the Back key first.
 */
public class BaseFragment extends Fragment {

	/** The host that a fragment reports its errors to. */
	public interface Listener {
		void onFragmentError(PaymentErrorCode ec);
	}

	/** Returns true when the fragment has used the Back key. */
	public boolean handleBackPressed() {
		return false;
	}

	public boolean isCancelableOnBack() {
		return false;
	}
}
