package com.prinevia.sdk;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

/**
 * A dialog of the payment flow, with the activity it is attached to.
 */
public class BaseDialogFragment extends DialogFragment {

	protected Activity activity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	/** A second dismiss does nothing, as in later support libraries (r7 throws once removed). */
	@Override
	public void dismiss() {
		if (getFragmentManager() != null) {
			super.dismiss();
		}
	}
}
