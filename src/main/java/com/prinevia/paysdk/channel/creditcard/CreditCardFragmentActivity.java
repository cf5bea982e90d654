/*
 * Runs the card payment flow as a series of fragments swapped into one container, all sharing one
 * argument Bundle taken from the launching Intent. onCreate reads the order, price, config,
 * channel and trace objects from that Bundle and starts on the login screen or on the card list,
 * depending on the session. Fragments report back through onFragmentResult with a numeric request
 * code; most codes add values to the shared Bundle and show the next fragment, while others pop
 * one step or end the activity with a result or an error code. A back stack listener keeps
 * currentFragment pointing at whichever tracked fragment is resumed.
 */
package com.prinevia.paysdk.channel.creditcard;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.Toast;

import com.prinevia.bean.Price;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.sdk.BaseFragment;
import com.prinevia.sdk.CardDetailFragment;
import com.prinevia.sdk.CardFragment;
import com.prinevia.sdk.CardInfoFragment;
import com.prinevia.sdk.ConfirmFragment;
import com.prinevia.sdk.LoginFragment;
import com.prinevia.sdk.ResultFragment;
import com.prinevia.sdk.ResultHost;
import com.prinevia.sdk.SessionStore;
import com.prinevia.sdk.ResUtils;
import com.prinevia.sdk.TraceBean;
import com.prinevia.sdk.ChannelInfo;
import com.prinevia.sdk.PaymentConfig;
import com.prinevia.sdk.TraceResult;

public class CreditCardFragmentActivity extends FragmentActivity implements
		BaseFragment.Listener, ResultHost.Listener {
	protected Order order;
	protected ChannelInfo channel;
	protected Price price;
	protected PaymentConfig preorderData;
	protected TraceBean traceBean;
	protected TraceResult trace;
	/**
	 * Each of these holds the last instance created for its step; null means the step has not been
	 * reached or was cleared, and the back key handling checks for null before asking it.
	 */
	private BaseFragment resultFragment;// 支付结果
	private BaseFragment loginFragment;// 登录
	private BaseFragment cardFragment;// 绑卡列表
	private BaseFragment cardInfoFragment;// 输入卡信息
	private BaseFragment cardDetailFragment;// 选卡详情
	private BaseFragment confirmFragment;// 确认付款
	/**
	 * Set only by the back stack listener, so it stays null until that listener has run;
	 * onFragmentError removes whatever fragment it points to.
	 */
	private BaseFragment currentFragment;

	/**
	 * Extras of the launching Intent, shared by reference: showFragment hands this same Bundle to
	 * every fragment and onFragmentResult adds keys to it, so later fragments also see values
	 * stored for earlier steps.
	 */
	private Bundle arguments;

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResUtils.getLayoutId(this, "com_prinevia_paysdk_layout_cypaymain"));

		// Any value other than the portrait constant, including other orientation constants, ends
		// up as landscape.
		int orientation = getIntent().getIntExtra("orientation",
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setRequestedOrientation(orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		Intent it = getIntent();
		// The launcher must supply extras: getExtras returns null when there are none, and the
		// reads below would then throw.
		arguments = it.getExtras();

		order = (Order) arguments.getSerializable("order");
		price = (Price) arguments.getSerializable("price");
		preorderData = (PaymentConfig) arguments.getSerializable("preorder_data");
		channel = (ChannelInfo) arguments.getSerializable("channel");
		traceBean = (TraceBean) arguments.getSerializable("trace_bean");
		trace = (TraceResult) arguments.getSerializable("trace");
		// 判断是否登录
		if (SessionStore.getInstance(this).needsLogin()) {

			// Stored in the shared Bundle before the fragment receives that Bundle as its
			// arguments.
			arguments.putBoolean("show_login", true);
			loginFragment = new LoginFragment();
			showFragment(loginFragment, false);
		} else {
			cardFragment = new CardFragment();// 绑卡列表
			showFragment(cardFragment, true);
		}

		// The back stack changes on every replace and pop; the first resumed fragment in this
		// fixed order wins, and if none is resumed currentFragment keeps its previous value.
		getSupportFragmentManager().addOnBackStackChangedListener(
				new FragmentManager.OnBackStackChangedListener() {

					@Override
					public void onBackStackChanged() {
						if (loginFragment != null && loginFragment.isResumed()) {
							currentFragment = loginFragment;
						} else if (cardFragment != null
								&& cardFragment.isResumed()) {
							currentFragment = cardFragment;
						} else if (cardInfoFragment != null
								&& cardInfoFragment.isResumed()) {
							currentFragment = cardInfoFragment;
						} else if (cardDetailFragment != null
								&& cardDetailFragment.isResumed()) {
							currentFragment = cardDetailFragment;
						} else if (confirmFragment != null
								&& confirmFragment.isResumed()) {
							currentFragment = confirmFragment;
						} else if (resultFragment != null
								&& resultFragment.isResumed()) {
							currentFragment = resultFragment;
						}

					}
				});
	}

	/**
	 * Replaces the container content and records the transaction on the back stack, so a later
	 * popBackStack brings back the previous fragment. commitAllowingStateLoss lets this run after
	 * state has been saved, for example when a result arrives while the activity is stopped, but
	 * such a change is lost if the activity is then recreated.
	 */
	private void showFragment(Fragment frag, boolean back) {

		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();

		frag.setArguments(arguments);
		transaction.replace(
				ResUtils.getId(this, "com_prinevia_activity_main_root"),
				frag);
		transaction.addToBackStack(null);

		transaction.commitAllowingStateLoss();

	}

	protected void cancelProgress() {
		if (progressDialog != null) {
			progressDialog.cancel();
		}
	}

	// 弹出fragment
	private void popFragment() {
		FragmentManager manager = getSupportFragmentManager();
		manager.popBackStack();
	}

	// 完成并返回支付结果
	private void finishWithResult(PaymentResult payResult) {
		cancelProgress();
		Intent data = new Intent();
		payResult.setChannel(channel);
		data.putExtra("result", payResult);
		setResult(PrineVia.RESULT_PAY_CODE_SUCCESS, data);
		finish();
	}

	// 完成并返回错误码
	private void finishWithError(PaymentErrorCode ec) {
		// Only the unconsumed code shows a toast; every error ends the activity with the error
		// result code and the code itself under "ec".
		cancelProgress();
		if (ec == PaymentErrorCode.PAYMENT_UNCONSUMED) {
			Toast.makeText(
					this,
					ResUtils.getStringId(this, "com_prinevia_paysdk_unconfumed_tip"),
					Toast.LENGTH_LONG).show();
		}
		Intent data = new Intent();
		data.putExtra("ec", ec);
		setResult(PrineVia.RESULT_PAY_CODE_ERROR, data);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
		// When a fragment consumes the key, break leaves the switch with true; otherwise control
		// falls through into default, so the activity handles back normally by popping the back
		// stack or finishing.
		case KeyEvent.KEYCODE_BACK:
			// 返回键先交给各fragment处理，未处理时走默认逻辑
			if ((cardFragment != null && cardFragment.handleBackPressed())
					|| (loginFragment != null && loginFragment
					.handleBackPressed())
					|| (confirmFragment != null
							&& confirmFragment.handleBackPressed())
							|| (cardInfoFragment != null
									&& cardInfoFragment.handleBackPressed())
									|| (resultFragment != null && resultFragment
											.handleBackPressed())) {

				ret = true;
				break;
			}

		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	@Override
	public void onFragmentError(PaymentErrorCode ec) {
		// Only the current fragment is removed, without a back stack entry, and the activity stays
		// open.
		if (currentFragment != null) {
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.remove(currentFragment);
			transaction.commitAllowingStateLoss();
		}
	}

	@Override
	public void onFragmentResult(int requestCode, Intent data) {
		// Request codes as used here: 0 shows the result, 2 restarts at the card list, 3 opens
		// card details, 4 shows login, 5 confirm, 6 card entry, 7 and 9 finish the activity, 8
		// goes back one step; any other code is ignored.
		switch (requestCode) {
		case 0:
			// Only code 0 checks for a null Intent; the other codes that read extras need data to
			// be present.
			if (data != null) {
				arguments.putSerializable("result",
						data.getSerializableExtra("result"));
			}
			resultFragment = new ResultFragment();
			showFragment(resultFragment, true);
			break;
		case 8:
			popFragment();
			break;
		case 9:
			finishWithError((PaymentErrorCode) data
					.getSerializableExtra("ec"));
			break;
		case 3:
			cardDetailFragment = new CardDetailFragment();
			arguments.putSerializable("card",
					data.getSerializableExtra("card"));
			showFragment(cardDetailFragment, true);
			break;
		case 2:
			// Clearing this reference stops the back key from being offered to the old result
			// fragment.
			resultFragment = null;
			cardFragment = new CardFragment();// 绑卡列表
			showFragment(cardFragment, true);
			break;

		case 4:
			// Both flags default to false when the Intent lacks them, overwriting any earlier
			// value in the shared Bundle.
			arguments
					.putBoolean("from_second", data
							.getBooleanExtra(
									"from_second", false));
			arguments.putBoolean("show_login",
					data.getBooleanExtra("show_login",
							false));
			loginFragment = new LoginFragment();
			showFragment(loginFragment, false);
			break;
		case 5:
			// Dropping the login reference means the back key and the back stack listener no
			// longer consider that fragment.
			loginFragment = null;
			confirmFragment = new ConfirmFragment();
			arguments.putSerializable("result",
					data.getSerializableExtra("result"));
			arguments.putString("card_info",
					data.getStringExtra("card_info"));
			showFragment(confirmFragment, false);
			break;
		case 6:
			loginFragment = null;
			arguments.putSerializable("result",
					data.getSerializableExtra("result"));
			arguments.putString("card_info",
					data.getStringExtra("card_info"));
			cardInfoFragment = new CardInfoFragment();
			showFragment(cardInfoFragment, true);
			break;

		case 7:
			finishWithResult((PaymentResult) data
					.getSerializableExtra("result"));
			break;
		}
	}
}
