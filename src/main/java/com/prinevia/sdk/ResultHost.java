package com.prinevia.sdk;

import android.content.Intent;

/**
 * The activity that receives each step's result from its fragments.
 */
public class ResultHost {

	public interface Listener {
		void onFragmentResult(int requestCode, Intent data);
	}
}
