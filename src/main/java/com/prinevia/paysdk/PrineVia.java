/*
 * Singleton entry point that starts payment, top-up and order-verification flows and delivers
 * their outcomes to the caller's callbacks. Each public starter checks its arguments, the order
 * and connectivity. On failure it reports at once through ensurePaymentCallback or
 * ensureTopUpCallback; otherwise it opens PrineViaMainActivity or TopUpFragmentActivity with the
 * order serialized in the Intent. Those screens later call the same ensure methods, which clear
 * the busy flags so a new flow can begin. While a flag is set, repeated start calls return without
 * doing anything or calling back.
 */
package com.prinevia.paysdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.prinevia.bean.Price;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.topup.TopUpFragmentActivity;
import com.prinevia.paysdk.topup.TopUpResultCallback;
import com.prinevia.paysdk.utils.Utils;
import com.prinevia.sdk.Analytics;
import com.prinevia.sdk.ArgumentChecker;
import com.prinevia.sdk.BaseRequest;
import com.prinevia.sdk.ChannelInfo;
import com.prinevia.sdk.Connectivity;
import com.prinevia.sdk.DeviceInfoTask;
import com.prinevia.sdk.ErrorMessages;
import com.prinevia.sdk.ResUtils;
import com.prinevia.sdk.SdkState;
import com.prinevia.sdk.SessionStore;
import com.prinevia.sdk.TrackEvent;
import com.prinevia.sdk.TrackKey;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

public class PrineVia {

	/**
	 * Sent as EXTRA_ACTION_CODE. launchPaymentActivity opens TopUpFragmentActivity only for
	 * ACTION_CODE_TOPUP; every other code opens PrineViaMainActivity.
	 */
	public static final int ACTION_CODE_PAY = 0;
	public static final int ACTION_CODE_VERIFY_ORDER = 1;
	public static final int ACTION_CODE_MOBILE = 2;
	public static final int ACTION_CODE_TOPUP = 3;
	public static final int ACTION_CODE_DIRECT_PAY = 4;
	/**
	 * ensurePaymentCallback and ensureTopUpCallback compare against these two codes, and any other
	 * result code is reported as PAYMENT_FAILED.
	 */
	public static final int RESULT_PAY_CODE_SUCCESS = 200;
	public static final int RESULT_PAY_CODE_ERROR = 201;
	/**
	 * These two methods only act on REQUEST_PAY_CODE. Any other request code is logged and dropped
	 * after the SDK has been marked inactive.
	 */
	public static final int REQUEST_PAY_CODE = 1000;
	public static final int REQUEST_TOP_UP_CODE = 2000;
	public static final int REQUEST_USER_CENTER_CODE = 3000;
	public static final int REQUEST_USER_CENTER_CODE_LOGIN = 4000;
	public static final String IMAGE_CACHE_DIR = "thumbs";
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.US);

	public final static String EXTRA_APP_ORIENTATION = "orientation";
	public final static String EXTRA_FIRST_SHOW = "first_show";
	public final static String EXTRA_ORDER = "order";
	public final static String EXTRA_ERROR_CODE = "ec";
	public final static String EXTRA_ACTION_CODE = "action_code";
	public final static String EXTRA_PAYMENT_RESULT = "result";
	public final static String EXTRA_TRACE = "trace";
	public final static String EXTRA_TRACE_BEAN = "trace_bean";
	public static final String EXTRA_TARGET_PRICE = "price";
	public static final String EXTRA_PRE_ORDER = "preorder";
	public static final String EXTRA_PRE_ORDER_DATA = "preorder_data";
	public static final String EXTRA_CHANNEL = "channel";

	public static final String BUILD = "PRO-2.2.0.2488";
	public static final String BUILD_CODE = "5";

	private static final String TAG = PrineVia.class.getName();

	private static PrineVia instance;

	/**
	 * Receiver of the current pay or verify outcome. It is replaced by each accepted start call.
	 */
	private PaymentResultCallback callback;
	/**
	 * Holds the callback that was active before directPay, so ensureTopUpCallback can put it back
	 * once the top-up reports.
	 */
	private PaymentResultCallback savedCallback;
	private TopUpResultCallback topUpCallback;

	private Context appContext;

	/**
	 * Set by verifyOrder and by startPayment for ordinary callers. notifyPaymentFailed and
	 * notifyPaymentSuccess clear it.
	 */
	private boolean paying = false;
	/**
	 * Set instead of paying when the caller is a TopUpFragmentActivity. This lets a payment run
	 * from inside a top-up screen.
	 */
	private boolean topUpPaying = false;
	/**
	 * Guards topUp alone. notifyTopUpFailed and notifyTopUpSuccess clear it.
	 */
	private boolean topUpInProgress = false;

	private Environment environment = Environment.LIVE;

	/**
	 * Always selects LIVE. It marks the SDK active, stores the environment on the singleton,
	 * initializes requests and starts the device-info task.
	 */
	public static void init(Context context) {
		Environment environment = Environment.LIVE;
		Log.v(TAG, "BUILD:" + BUILD);
		Log.v(TAG, "BUILD_CODE:" + BUILD_CODE);
		Log.v(TAG, "Environment:" + environment.toString());
		SdkState.getInstance().setActive(context, true);
		PrineVia.getInstance().setEnvironment(environment);
		BaseRequest.init();
		new DeviceInfoTask(context).execute();
	}

	protected void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	public Environment getEnvironment() {
		return environment;
	}

	/**
	 * Created lazily on first use. The synchronized static method makes concurrent first calls
	 * share one instance.
	 */
	public synchronized static PrineVia getInstance() {
		if (instance == null) {
			instance = new PrineVia();
		}
		return instance;
	}

	/**
	 * Product name, app secret, currency, order id and order time must be non-empty. The amount
	 * must be above zero unless ignoreAmount is set: an amount of 0 passes for topUp (true) but
	 * fails for startPayment (false).
	 */
	private boolean isOrderValid(Order order, boolean ignoreAmount) {
		return !TextUtils.isEmpty(order.getProductName())
				&& !TextUtils.isEmpty(order.getAppSecret())
				&& !TextUtils.isEmpty(order.getCurrency())
				&& (!(order.getAmount() <= 0) || ignoreAmount)
				&& !TextUtils.isEmpty(order.getOrderID())
				&& !TextUtils.isEmpty(order.getCpOrderTime());
	}

	public void verifyOrder(Activity activity, PaymentResult result,
			PaymentResultCallback callback) {
		ArgumentChecker.checkNotNull(activity, "activity");
		ArgumentChecker.checkNotNull(callback, "callback");
		// Shares the paying flag with pay, so a verification is ignored while a payment is
		// running, and the reverse.
		if (paying == false) {
			paying = true;
			this.appContext = activity.getApplicationContext();
			this.callback = callback;
			if (!Connectivity.isConnected(activity.getApplicationContext())) {
				TrackEvent e = new TrackEvent(101);
				e.put(TrackKey.IERR,
						ErrorMessages.CONNECTION_FAILED);
				Analytics.getInstance().track(e);
				Intent data = new Intent();
				data.putExtra(EXTRA_ERROR_CODE,
						PaymentErrorCode.CONNECTION_ERROR);
				// Offline errors reuse REQUEST_PAY_CODE so ensurePaymentCallback accepts them.
				// Unlike the pay and top-up paths, no toast is shown.
				ensurePaymentCallback(REQUEST_PAY_CODE, RESULT_PAY_CODE_ERROR,
						data);
			} else {
				launchVerifyActivity(activity, result, ACTION_CODE_VERIFY_ORDER);
			}
		}
	}

	public void topUp(Activity activity, Order order,
			TopUpResultCallback callback) {
		ArgumentChecker.checkNotNull(activity, "activity");
		ArgumentChecker.checkNotNull(order, "order");
		ArgumentChecker.checkNotNull(callback, "callback");
		if (topUpInProgress == false) {
			topUpInProgress = true;
			this.appContext = activity.getApplicationContext();
			this.topUpCallback = callback;
			if (!isOrderValid(order, true)) {
				TrackEvent e = new TrackEvent(101);
				e.put(TrackKey.IERR,
						ErrorMessages.CHECK_ORDER_FAILED);
				e.put(TrackKey.ExtraMsg, order.toString());
				Analytics.getInstance().track(e);
				Intent data = new Intent();
				data.putExtra(EXTRA_ERROR_CODE,
						PaymentErrorCode.CHECK_ORDER_FAILED);
				// Goes to the top-up callback, not the payment callback; REQUEST_PAY_CODE is the
				// only request code ensureTopUpCallback accepts.
				ensureTopUpCallback(REQUEST_PAY_CODE, RESULT_PAY_CODE_ERROR,
						data);
			} else {
				if (!Connectivity.isConnected(activity.getApplicationContext())) {
					TrackEvent e = new TrackEvent(101);
					e.put(TrackKey.IERR,
							ErrorMessages.CONNECTION_FAILED);
					Analytics.getInstance().track(e);
					Toast.makeText(
							activity,
							ResUtils.getString(activity,
									"com_mobogenie_paysdk_no_connection"),
							Toast.LENGTH_SHORT).show();
					Intent data = new Intent();
					data.putExtra(EXTRA_ERROR_CODE,
							PaymentErrorCode.CONNECTION_ERROR);
					ensureTopUpCallback(REQUEST_PAY_CODE, RESULT_PAY_CODE_ERROR,
							data);
				} else {
					launchPaymentActivity(activity, order, ACTION_CODE_TOPUP);
				}
			}
		}
	}

	/**
	 * Shared by pay, payWithMobile and directPay.
	 */
	private void startPayment(Activity activity, Order order,
			PaymentResultCallback callback, int actionCode) {
		ArgumentChecker.checkNotNull(activity, "activity");
		ArgumentChecker.checkNotNull(order, "order");
		ArgumentChecker.checkNotNull(callback, "callback");
		// A TopUpFragmentActivity caller may start even while paying is set, as long as no top-up
		// payment is running; any other caller needs paying to be false. For example, with paying
		// true and topUpPaying false, a top-up screen gets through and sets topUpPaying.
		if ((paying == false || activity instanceof TopUpFragmentActivity)
				&& (topUpPaying == false || !(activity instanceof TopUpFragmentActivity))) {
			if (activity instanceof TopUpFragmentActivity) {
				topUpPaying = true;
			} else {
				paying = true;
			}
			this.appContext = activity.getApplicationContext();
			Analytics.getInstance().reset();
			// Each accepted payment resets analytics and starts a new 32-character hex session id,
			// a UUID with its dashes removed.
			Analytics.getInstance().sessionId = UUID.randomUUID().toString()
					.replace("-", "");
			// Set before validation so that even an immediate CHECK_ORDER_FAILED reaches this
			// call's callback.
			this.callback = callback;
			if (!isOrderValid(order, false)) {
				TrackEvent e = new TrackEvent(101);
				e.put(TrackKey.IERR,
						ErrorMessages.CHECK_ORDER_FAILED);
				e.put(TrackKey.ExtraMsg, order.toString());
				Analytics.getInstance().track(e);
				Intent data = new Intent();
				data.putExtra(EXTRA_ERROR_CODE,
						PaymentErrorCode.CHECK_ORDER_FAILED);
				ensurePaymentCallback(REQUEST_PAY_CODE, RESULT_PAY_CODE_ERROR,
						data);
			} else {
				if (!Connectivity.isConnected(activity.getApplicationContext())) {
					TrackEvent e = new TrackEvent(101);
					e.put(TrackKey.IERR,
							ErrorMessages.CONNECTION_FAILED);
					Analytics.getInstance().track(e);
					Toast.makeText(
							activity,
							ResUtils.getString(activity,
									"com_mobogenie_paysdk_no_connection"),
							Toast.LENGTH_SHORT).show();
					Intent data = new Intent();
					data.putExtra(EXTRA_ERROR_CODE,
							PaymentErrorCode.CONNECTION_ERROR);
					ensurePaymentCallback(REQUEST_PAY_CODE, RESULT_PAY_CODE_ERROR,
							data);
				} else {
					launchPaymentActivity(activity, order, actionCode);
				}
			}
		}
	}

	/**
	 * Makes three passes. The first uses the last price whose country equals the resolved ISO
	 * code, since later matches overwrite earlier ones. If none matches, it uses the last
	 * "DEFAULT" entry but keeps the resolved ISO as the country. If that fails too, it copies the
	 * first price as is, its own country included. With ISO "IN" and prices [US, DEFAULT], the
	 * order gets the DEFAULT amount and country "IN". An empty list leaves the order untouched.
	 */
	private void selectPrice(Context context, Order order) {
		ArrayList<Price> priceList = order.getPriceList();
		if (priceList.size() > 0) {
			String countryISO = Utils.getCountryIso(context,
					order.getCountry());
			boolean isValidPrice = false;
			for (Price price : priceList) {
				if (!TextUtils.isEmpty(price.getCountry())
						&& price.getCountry().equals(countryISO)) {
					order.setProductName(price.getProductName());
					order.setAmount(price.getAmount());
					order.setCountry(countryISO);
					order.setCurrency(price.getCurrency());
					isValidPrice = true;
				}
			}
			if (!isValidPrice) {
				for (Price price : priceList) {
					if (!TextUtils.isEmpty(price.getCountry())
							&& price.getCountry().equals("DEFAULT")) {
						order.setProductName(price.getProductName());
						order.setAmount(price.getAmount());
						order.setCountry(countryISO);
						order.setCurrency(price.getCurrency());
						isValidPrice = true;
					}
				}
			}
			if (!isValidPrice) {
				Price price = priceList.get(0);
				order.setProductName(price.getProductName());
				order.setAmount(price.getAmount());
				order.setCountry(price.getCountry());
				order.setCurrency(price.getCurrency());
			}
		}
	}

	public void pay(Activity activity, Order order,
			PaymentResultCallback callback) {
		// Runs before validation, so fields taken from the price list can satisfy isOrderValid.
		selectPrice(activity, order);
		startPayment(activity, order, callback, ACTION_CODE_PAY);
	}

	public void payWithMobile(Activity activity, Order order,
			PaymentResultCallback callback) {
		selectPrice(activity, order);
		if (Utils.isSimCardAvailable(activity)) {
			startPayment(activity, order, callback, ACTION_CODE_MOBILE);
		} else {
			// Without a SIM card the mobile request becomes an ordinary payment.
			startPayment(activity, order, callback, ACTION_CODE_PAY);
		}
	}

	public void directPay(Activity activity, Order order,
			PaymentResultCallback callback) {
		// The first saved callback is kept until ensureTopUpCallback restores it. Unlike pay, no
		// price is selected here.
		if (null == savedCallback)
			savedCallback = this.callback;
		startPayment(activity, order, callback, ACTION_CODE_DIRECT_PAY);
	}

	private void launchPaymentActivity(Activity activity, Order order,
			int actionCode) {
		Intent data = new Intent();
		if (ACTION_CODE_TOPUP == actionCode) {
			data.setClass(activity, TopUpFragmentActivity.class);
		} else {
			data.setClass(activity, PrineViaMainActivity.class);
		}
		data.putExtra(EXTRA_ACTION_CODE, actionCode);
		// Carries the caller's orientation; PrineViaMainActivity locks itself to it.
		data.putExtra(EXTRA_APP_ORIENTATION, activity.getResources()
				.getConfiguration().orientation);
		data.putExtra(EXTRA_ORDER, order);
		// When started from PrineViaMainActivity, the new screen's result comes back to that
		// activity under REQUEST_TOP_UP_CODE. Other callers get a plain start with no result.
		if (activity instanceof PrineViaMainActivity)
			activity.startActivityForResult(data, REQUEST_TOP_UP_CODE);
		else
			activity.startActivity(data);
	}

	private void launchVerifyActivity(Activity activity, PaymentResult result,
			int actionCode) {
		Intent data = new Intent();
		data.setClass(activity, PrineViaMainActivity.class);
		data.putExtra(EXTRA_ACTION_CODE, actionCode);
		data.putExtra(EXTRA_APP_ORIENTATION, activity.getResources()
				.getConfiguration().orientation);
		data.putExtra(EXTRA_PAYMENT_RESULT, result);
		activity.startActivity(data);
	}

	private void notifyTopUpFailed(PaymentErrorCode ec) {
		topUpInProgress = false;
		if (topUpCallback != null) {
			topUpCallback.onTopUpFailed(ec);
		}
	}

	private void notifyTopUpSuccess(PaymentResult result) {
		topUpInProgress = false;
		if (topUpCallback != null) {
			topUpCallback.onTopUpSuccess(result);
		}
	}

	private void notifyPaymentFailed(PaymentErrorCode errorCode) {
		paying = false;
		topUpPaying = false;
		if (callback != null) {
			callback.onPaymentFailed(errorCode);
		}
	}

	private void notifyPaymentSuccess(PaymentResult result) {
		paying = false;
		topUpPaying = false;
		// An excess payment on an order that is not a deal shows a balance tip and is downgraded
		// to STATUS_FULL before the caller sees it. The toast uses the appContext stored by the
		// starting method.
		if (!result.getOrder().getIsCpDeal()
				&& result.getPaymentState() == PaymentState.STATUS_EXCESS) {
			Toast.makeText(
					appContext,
					ResUtils.getString(appContext, "com_prinevia_paysdk_balance_tip"),
					Toast.LENGTH_LONG).show();
			result.setPaymentState(PaymentState.STATUS_FULL);
		}
		if (callback != null) {
			callback.onPaymentSuccess(result);
		}
	}

	public void ensureTopUpCallback(int requestCode, int resultCode, Intent data) {
		// The SDK is marked inactive first, even when the request code is then rejected.
		SdkState.getInstance().setActive(appContext, false);
		if (requestCode != REQUEST_PAY_CODE) {
			Log.e(TAG, "requestCode error!");
			return;
		}
		if (resultCode == RESULT_PAY_CODE_SUCCESS) {
			notifyTopUpSuccess((PaymentResult) data
					.getSerializableExtra(EXTRA_PAYMENT_RESULT));
		} else if (resultCode == RESULT_PAY_CODE_ERROR) {
			notifyTopUpFailed((PaymentErrorCode) data
					.getSerializableExtra(EXTRA_ERROR_CODE));
		} else {
			notifyTopUpFailed(PaymentErrorCode.PAYMENT_FAILED);
		}
		// Restores the callback saved by directPay so later payment results reach the original
		// caller.
		if (savedCallback != null) {
			this.callback = savedCallback;
			savedCallback = null;
		}
	}

	public void ensurePaymentCallback(int requestCode, int resultCode,
			Intent data) {
		SdkState.getInstance().setActive(appContext, false);
		if (requestCode != REQUEST_PAY_CODE) {
			Log.e(TAG, "requestCode error!");
			return;
		}
		if (resultCode == RESULT_PAY_CODE_SUCCESS) {
			PaymentResult result = (PaymentResult) data
					.getSerializableExtra(EXTRA_PAYMENT_RESULT);
			ChannelInfo targetChannel = result.getChannel();
			// A result without a channel skips the SessionStore step and is still reported as a
			// success.
			if (targetChannel != null) {
				// The channel id is saved to SessionStore only for channel ids 17, 79 and 65.
				if (targetChannel.getChannelId().equals(String.valueOf(17))
						|| targetChannel.getChannelId().equals(String.valueOf(79))
						|| targetChannel.getChannelId().equals(String.valueOf(65))) {
					// The stored value comes from getId(), while the check above reads
					// getChannelId().
					SessionStore.getInstance(appContext).save(
							result.getChannel().getId());
				}
			}
			notifyPaymentSuccess(result);
		} else if (resultCode == RESULT_PAY_CODE_ERROR) {
			notifyPaymentFailed((PaymentErrorCode) data
					.getSerializableExtra(EXTRA_ERROR_CODE));
		} else {
			notifyPaymentFailed(PaymentErrorCode.PAYMENT_FAILED);
		}
	}
}
