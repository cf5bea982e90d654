/*
 * Hosts the screens of one PrineVia flow, chosen by the action code in the launching Intent. Pay,
 * mobile and direct-pay flows add a ChannelPaymentFragment with no view as the flow controller.
 * Verify-order shows VerifyOrderFragment and has no flow controller. Channels are picked in
 * PaymentChannelDialogFragment. startPaymentChannel either hands a channel to the flow controller
 * or opens a web page. Errors arrive through onPaymentError or onActivityResult and either bring
 * back the channel dialog for a retry or end the flow.
 */
package com.prinevia.paysdk;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.widget.Toast;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.questionnaire.QuestionnaireWebFragment;
import com.prinevia.sdk.BaseFragment;
import com.prinevia.sdk.ChannelInfo;
import com.prinevia.sdk.ChannelPaymentFragment;
import com.prinevia.sdk.PayRequest;
import com.prinevia.sdk.PaymentChannelDialogFragment;
import com.prinevia.sdk.PaymentErrorHandler;
import com.prinevia.sdk.PreOrderResponse;
import com.prinevia.sdk.ResUtils;
import com.prinevia.sdk.VerifyOrderFragment;
import com.prinevia.ui.WebPagePaymentUI;

/**
 * Hosts the payment screens. Each flow ends by reporting through PrineVia.ensurePaymentCallback and
 * then finishing.
 */
public class PrineViaMainActivity extends FragmentActivity implements PaymentErrorHandler.Listener {
	/**
	 * Set by createPaymentDialog. showPaymentDialog and dismissPaymentDialog do nothing while it
	 * is null, but updateDialog calls it directly.
	 */
	private PaymentChannelDialogFragment paymentDialog;
	/**
	 * Receives back presses. When null, back reopens the channel dialog instead.
	 */
	private BaseFragment currentFragment;
	/**
	 * Stays null in verify-order flows, so finishWithError and finishWithResult there always
	 * report and finish directly.
	 */
	private ChannelPaymentFragment flowController;
	/**
	 * Static, so the display size from the most recent onCreate can be read without an activity
	 * reference.
	 */
	public static int screenHeight;
	public static int screenWidth;
	private int actionCode;
	/**
	 * While paused, onPaymentError ends the flow instead of showing a toast and the dialog.
	 */
	private boolean paused = false;
	private Order order;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResUtils.getLayoutId(this, "com_prinevia_paysdk_layout_cypaymain"));
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenHeight = dm.heightPixels;
		screenWidth = dm.widthPixels;
		// Only an exact portrait value locks portrait. Any other value, undefined included, locks
		// landscape.
		int orientation = getIntent().getIntExtra(
				PrineVia.EXTRA_APP_ORIENTATION, Configuration.ORIENTATION_PORTRAIT);
		setRequestedOrientation((orientation == Configuration.ORIENTATION_PORTRAIT) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// A missing code counts as pay. Codes outside both branches, such as ACTION_CODE_TOPUP,
		// add no fragment at all.
		actionCode = getIntent().getIntExtra(PrineVia.EXTRA_ACTION_CODE,
				PrineVia.ACTION_CODE_PAY);
		if (actionCode == PrineVia.ACTION_CODE_PAY
				|| actionCode == PrineVia.ACTION_CODE_MOBILE
				|| actionCode == PrineVia.ACTION_CODE_DIRECT_PAY) {
			order = (Order) getIntent().getSerializableExtra(PrineVia.EXTRA_ORDER);
			Bundle data = new Bundle();
			flowController = new ChannelPaymentFragment();
			data.putSerializable(PrineVia.EXTRA_ACTION_CODE, actionCode);
			data.putSerializable(PrineVia.EXTRA_ORDER, order);
			addFragment(flowController, data);
		} else if (actionCode == PrineVia.ACTION_CODE_VERIFY_ORDER) {
			PaymentResult result = (PaymentResult) this.getIntent()
					.getSerializableExtra(PrineVia.EXTRA_PAYMENT_RESULT);
			Bundle data = new Bundle();
			data.putSerializable(PrineVia.EXTRA_ACTION_CODE, actionCode);
			data.putSerializable(PrineVia.EXTRA_PAYMENT_RESULT, result);
			showFragment(new VerifyOrderFragment(), data);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses the dialog if it is still visible, so it does not outlive the activity.
		dismissPaymentDialog();
	}

	/**
	 * Reports and finishes directly when there is no flow controller or when canFinishDirectly
	 * returns true. Otherwise the flow controller ends the flow.
	 */
	public void finishWithError(PaymentErrorCode errorCode) {
		if ((flowController != null && flowController.canFinishDirectly())
				|| (flowController == null)) {
			Intent data = new Intent();
			data.putExtra(PrineVia.EXTRA_ERROR_CODE, errorCode);
			PrineVia.getInstance().ensurePaymentCallback(PrineVia.REQUEST_PAY_CODE,
					PrineVia.RESULT_PAY_CODE_ERROR, data);
			this.finish();
		} else {
			flowController.finish(errorCode);
		}
	}

	/**
	 * Uses the same rule as finishWithError, with a success result code.
	 */
	public void finishWithResult(PaymentResult result) {
		if ((flowController != null && flowController.canFinishDirectly())
				|| (flowController == null)) {
			Intent data = new Intent();
			data.putExtra(PrineVia.EXTRA_PAYMENT_RESULT, result);
			PrineVia.getInstance().ensurePaymentCallback(PrineVia.REQUEST_PAY_CODE,
					PrineVia.RESULT_PAY_CODE_SUCCESS, data);
			this.finish();
		} else {
			flowController.finish(result);
		}
	}

	/**
	 * Reports success and finishes whatever the flow controller's state.
	 */
	public void returnResult(PaymentResult result) {
		Intent data = new Intent();
		data.putExtra(PrineVia.EXTRA_PAYMENT_RESULT, result);
		PrineVia.getInstance().ensurePaymentCallback(PrineVia.REQUEST_PAY_CODE,
				PrineVia.RESULT_PAY_CODE_SUCCESS, data);
		this.finish();
	}

	/**
	 * Replaces whatever is in the root container. It reads the flow controller's bundle, so it
	 * needs a pay-type flow.
	 */
	public void showQuestionnaire(String url) {
		currentFragment = new QuestionnaireWebFragment();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Bundle data = flowController.buildBundle(null, null);
		data.putString("url", url);
		currentFragment.setArguments(data);
		ft.replace(ResUtils.getId(this, "com_prinevia_activity_main_root"),
				currentFragment);
		ft.commitAllowingStateLoss();
	}

	public void updateDialog(Bundle data) {
		paymentDialog.showChannelFragment(data);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PrineVia.REQUEST_PAY_CODE) {
			if (resultCode == PrineVia.RESULT_PAY_CODE_ERROR) {
				PaymentErrorCode errorCode = (PaymentErrorCode) data
						.getSerializableExtra(PrineVia.EXTRA_ERROR_CODE);
				// PAYMENT_UNCONSUMED, and any error in a mobile or direct-pay flow, ends the
				// activity. Other errors show the error toast and reopen the channel dialog for a
				// retry, except in top-up flows, where nothing happens.
				if ((errorCode != PaymentErrorCode.PAYMENT_UNCONSUMED)
						&& actionCode != PrineVia.ACTION_CODE_MOBILE
						&& actionCode != PrineVia.ACTION_CODE_DIRECT_PAY) {
					if (actionCode != PrineVia.ACTION_CODE_TOPUP) {
						showPaymentError(errorCode);
					}
				} else {
					finishWithError(errorCode);
				}
			} else {
				// Success and unknown result codes are forwarded; PrineVia treats an unknown code as
				// PAYMENT_FAILED.
				PrineVia.getInstance().ensurePaymentCallback(requestCode,
						resultCode, data);
				this.finish();
			}
		} else if (requestCode == PrineVia.REQUEST_TOP_UP_CODE) {
			// In direct pay, the return of the launched screen ends this activity. Other flows go
			// back to the channel dialog.
			if (actionCode == PrineVia.ACTION_CODE_DIRECT_PAY) {
				PrineVia.getInstance().ensurePaymentCallback(requestCode,
						resultCode, data);
				this.finish();
			} else {
				showPaymentDialog();
			}
		} else if (requestCode == PrineVia.REQUEST_USER_CENTER_CODE) {
			showPaymentDialog();
		}
	}

	public void startPaymentChannel(ChannelInfo channel,
			PreOrderResponse preOrderInfo) {
		PayRequest request = flowController.buildPayRequest(channel,
				preOrderInfo);
		flowController.setChannel(channel);
		// Pay type 1 is handled by the flow controller, others open a web page
		if (channel.getPayType() == 1) {
			flowController.requestTrace(request);
		} else {
			currentFragment = new WebPagePaymentUI();
			showFragment(
					currentFragment,
					flowController.buildBundle(request, null));
		}
	}

	/**
	 * Adds with no container, tagged with the class name and pushed on the back stack. Committing
	 * while allowing state loss avoids an exception after the state has been saved.
	 */
	public void addFragment(Fragment fragment, Bundle data) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		fragment.setArguments(data);
		ft.add(fragment, fragment.getClass().getName());
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();
	}

	/**
	 * Adds over the root container without a back-stack entry. Only BaseFragment instances become
	 * the back-press target.
	 */
	public void showFragment(Fragment fragment, Bundle data) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		fragment.setArguments(data);
		if (fragment instanceof BaseFragment) {
			currentFragment = (BaseFragment) fragment;
		}
		ft.add(ResUtils.getId(this, "com_prinevia_activity_main_root"),
				fragment);
		ft.commitAllowingStateLoss();
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed, so the system never closes this activity on back.
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (currentFragment != null) {
				currentFragment.handleBackPressed();
			} else {
				showPaymentDialog();
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	public void showPaymentDialog() {
		// Reshows only an existing, hidden dialog, and tells it through EXTRA_FIRST_SHOW that this
		// is not its first showing.
		if (paymentDialog != null && !paymentDialog.isVisible()) {
			paymentDialog.getArguments().putBoolean(PrineVia.EXTRA_FIRST_SHOW,
					false);
			paymentDialog.show(getSupportFragmentManager(), "payment");
		}
	}

	public void createPaymentDialog(Bundle data) {
		paymentDialog = new PaymentChannelDialogFragment();
		// Only the first showing gets true; every later showing goes through showPaymentDialog,
		// which sets it to false.
		data.putBoolean(PrineVia.EXTRA_FIRST_SHOW, true);
		paymentDialog.setArguments(data);
		paymentDialog.show(getSupportFragmentManager(), "payment");
	}

	public void showPaymentError(PaymentErrorCode errorCode) {
		// OFFER_WALL_PAYMENT skips the toast but still brings back the dialog.
		if (errorCode != PaymentErrorCode.OFFER_WALL_PAYMENT) {
			Toast.makeText(this,
					ResUtils.getString(this, "com_mobogenie_paysdk_pay_error"),
					Toast.LENGTH_LONG).show();
		}
		showPaymentDialog();
	}

	public void dismissPaymentDialog() {
		if (paymentDialog != null && paymentDialog.isVisible()) {
			paymentDialog.dismiss();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
	}

	@Override
	public void onPaymentError(PaymentErrorCode errorCode) {
		// Direct pay, an unconsumed payment or a paused activity ends the flow. Otherwise the user
		// sees the error and can pick again, except in top-up flows.
		if (actionCode == PrineVia.ACTION_CODE_DIRECT_PAY
				|| errorCode == PaymentErrorCode.PAYMENT_UNCONSUMED || paused) {
			finishWithError(errorCode);
		} else {
			if (actionCode != PrineVia.ACTION_CODE_TOPUP) {
				showPaymentError(errorCode);
			}
		}
		// Whichever path ran, the current fragment is removed and cleared, so a later back press
		// reopens the channel dialog.
		if (currentFragment != null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(currentFragment);
			ft.commitAllowingStateLoss();
		}
		currentFragment = null;
	}
}
