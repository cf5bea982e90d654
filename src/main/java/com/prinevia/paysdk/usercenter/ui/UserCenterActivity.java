/*
 * Shows either the logged-in account or a LoginFragment in the same root layout, chosen once in
 * onCreate from the mode extra and the stored session. The login fragment reports back through
 * onFragmentResult or onFragmentError, which set this activity's result and finish it. Back is
 * offered to the fragment first.
 */
package com.prinevia.paysdk.usercenter.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.sdk.BaseFragment;
import com.prinevia.sdk.LoginFragment;
import com.prinevia.sdk.ResUtils;
import com.prinevia.sdk.ResultHost;
import com.prinevia.sdk.SessionStore;

/**
 * The user center: the account (user name and id), or the log-in screen in mode 1 or while no
 * one is logged in. A log-in ends it with RESULT_OK.
 */
public class UserCenterActivity extends FragmentActivity implements ResultHost.Listener, BaseFragment.Listener {

	private BaseFragment loginFragment;

	/**
	 * Starts the activity for a result under REQUEST_USER_CENTER_CODE; the intent carries the mode
	 * extra.
	 */
	public static void start(Activity activity, String appId, String userId, String accessToken, int mode,
			String country, String merchantId, String signature) {
		Intent intent = new Intent(activity, UserCenterActivity.class);
		intent.putExtra("mode", mode);
		activity.startActivityForResult(intent, PrineVia.REQUEST_USER_CENTER_CODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResUtils.getLayoutId(this, "com_prinevia_paysdk_layout_cypaymain"));
		ViewGroup root = (ViewGroup) findViewById(ResUtils.getId(this, "com_prinevia_activity_main_root"));
		SessionStore session = SessionStore.getInstance(this);
		if (getIntent().getIntExtra("mode", 0) == 1 || session.needsLogin()) {
			// The fragment's arguments are this intent's extras with show_login added. When the
			// activity is launched through start, the extras hold at least mode.
			Bundle args = getIntent().getExtras();
			args.putBoolean("show_login", true);
			loginFragment = new LoginFragment();
			loginFragment.setArguments(args);
			// commitAllowingStateLoss lets the fragment be added even if the state was already
			// saved.
			getSupportFragmentManager().beginTransaction().add(root.getId(), loginFragment).commitAllowingStateLoss();
		} else {
			View account = getLayoutInflater().inflate(ResUtils.getLayoutId(this, "com_prinevia_paysdk_user_center"), root);
			((TextView) account.findViewById(ResUtils.getId(this, "com_prinevia_paysdk_account_name")))
					.setText(session.getUserName());
			((TextView) account.findViewById(ResUtils.getId(this, "com_prinevia_paysdk_account_id"))).setText(getString(
					ResUtils.getStringId(this, "com_prinevia_paysdk_account_id"), session.getUserId()));
		}
	}

	@Override
	public void onBackPressed() {
		// With no login fragment, or when the fragment does not take Back, the default handling
		// finishes with whatever result has been set.
		if (loginFragment == null || !loginFragment.handleBackPressed()) {
			super.onBackPressed();
		}
	}

	/** Codes 8 (back) and 9 (error) cancel; any other code is a log-in. */
	@Override
	public void onFragmentResult(int requestCode, Intent data) {
		setResult(requestCode == 8 || requestCode == 9 ? RESULT_CANCELED : RESULT_OK, data);
		finish();
	}

	@Override
	public void onFragmentError(PaymentErrorCode ec) {
		// Any fragment error cancels without result data.
		setResult(RESULT_CANCELED);
		finish();
	}
}
