/*
 * Runs one SMS payment as its own activity. onCreate reads the order, preorder data, channel and
 * trace from the extras and asks the server what message to send. Depending on the prepay reply's
 * confirm type, the SMS goes out at once or after the pay button is tapped. A broadcast receiver
 * hears the sent report and starts polling the order state. poll and pollAgain loop through the
 * handler until a final state arrives or the poll budget from the channel params runs out, and
 * every exit goes through finishWith, which sets the result only once.
 */
package com.prinevia.paysdk.channel.fortumo;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.channel.fortumoapi.FortumoApi;
import com.prinevia.paysdk.utils.Utils;
import com.prinevia.sdk.Analytics;
import com.prinevia.sdk.ChannelInfo;
import com.prinevia.sdk.PaymentConfig;
import com.prinevia.sdk.PaymentException;
import com.prinevia.sdk.PrepayRequest;
import com.prinevia.sdk.PrepayResponse;
import com.prinevia.sdk.PrepayTask;
import com.prinevia.sdk.ResUtils;
import com.prinevia.sdk.SmsSender;
import com.prinevia.sdk.TraceResult;
import com.prinevia.sdk.VerifyRequest;
import com.prinevia.sdk.VerifyResponse;
import com.prinevia.sdk.VerifyTask;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fortumo (17): asks the server for the SMS (prepay), sends it once the user agrees, then polls the
 * order state ("times" extra polls, "period" ms apart, from the channel params). Returns 200 with
 * "result" (processing when the polls run out) or 201 with "ec".
 */
public class FortumoActivity extends Activity {

	/**
	 * The sent-report broadcast uses this action. Its intent is limited to this package, and on
	 * newer APIs the receiver is registered as not exported.
	 */
	private static final String ACTION_SENT = "com.prinevia.paysdk.fortumo.SENT";

	private Order order;
	private PaymentConfig preorderData;
	private ChannelInfo channel;
	private TraceResult trace;
	private PrepayResponse prepay;
	private TextView text;
	private Button payButton;
	/**
	 * times counts retries after the first verify, and polls counts those already scheduled. With
	 * times 3 there are at most 4 verify requests.
	 */
	private int times;
	private long period;
	private int polls;
	/**
	 * sent decides what Back reports. registered stops onDestroy from unregistering a receiver
	 * that is no longer registered.
	 */
	private boolean sent;
	private boolean registered;
	/**
	 * The handler is bound to the looper of the thread that creates the activity, and onDestroy
	 * drops any poll it still holds.
	 */
	private final Handler handler = new Handler();

	private final BroadcastReceiver sentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver removes itself on the first report, so a later broadcast cannot start a
			// second polling chain.
			unregisterReceiver(this);
			registered = false;
			text.setText(ResUtils.getStringId(FortumoActivity.this, "com_prinevia_paysdk_string_fortumo_api_wait"));
			poll();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any orientation other than portrait, including unspecified, is turned into landscape.
		int orientation = getIntent().getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setRequestedOrientation(orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		Bundle extras = getIntent().getExtras();
		order = (Order) extras.getSerializable("order");
		preorderData = (PaymentConfig) extras.getSerializable("preorder_data");
		channel = (ChannelInfo) extras.getSerializable("channel");
		trace = (TraceResult) extras.getSerializable("trace");
		// optInt gives 0 for a missing key, and invalid JSON leaves both fields at 0. Either way
		// times 0 means a single verify with no retries, and period 0 would retry with no delay.
		try {
			JSONObject params = new JSONObject(String.valueOf(channel.getParams()));
			times = params.optInt("times");
			period = params.optInt("period");
		} catch (JSONException e) {
			// no poll settings: one poll
		}

		setContentView(ResUtils.getLayoutId(this, "com_prinevia_paysdk_fortumo"));
		((TextView) findViewById(ResUtils.getId(this, "fortumo_price"))).setText(trace.getPrice() + " " + trace.getCurrency());
		text = (TextView) findViewById(ResUtils.getId(this, "fortumo_text"));
		payButton = (Button) findViewById(ResUtils.getId(this, "fortumo_pay"));
		payButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		findViewById(ResUtils.getId(this, "fortumo_cancel")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		requestPrepay();
	}

	/** Same check as FortumoApi: a SIM whose country is countryCode. */
	public static boolean isAvailableInCountry(Context context, String countryCode) {
		return FortumoApi.isSimCountryMatch(context, countryCode);
	}

	private void requestPrepay() {
		PrepayRequest req = new PrepayRequest();
		req.setChannelId(channel.getChannelId());
		req.setPrice(trace.getPrice() + "");
		req.setChannelCode(channel.getChannelCode());
		req.setProductSsc(trace.getProductSsc());
		String mccMnc = Utils.getMCCMNC(this);
		// MCC is the first three digits and MNC the rest: an operator string of 12345 gives 123
		// and 45. A shorter or empty operator string sends neither.
		if (mccMnc != null && mccMnc.length() >= 5) {
			req.setMcc(mccMnc.substring(0, 3));
			req.setMnc(mccMnc.substring(3));
		}
		new PrepayTask(this) {
			@Override
			protected void onPostRun(PrepayResponse response) {
				// The reply can arrive after the user has left, and in that case nothing is shown
				// or sent.
				if (isFinishing()) {
					return;
				}
				if (response.getCode() != 0) {
					finishWithError(PaymentErrorCode.PAYMENT_FAILED);
					return;
				}
				prepay = response;
				text.setText(response.getInfo());
				// Confirm type "1" waits for a tap on the pay button; any other value, including
				// null, sends at once.
				if ("1".equals(response.getConfirmType())) {
					payButton.setVisibility(View.VISIBLE);
				} else {
					send();
				}
			}

			@Override
			protected void onFailedRun(PaymentException e) {
				finishWithError(PaymentErrorCode.PAYMENT_SERVER_ERROR);
			}
		}.execute(req);
	}

	private void send() {
		sent = true;
		payButton.setVisibility(View.GONE);
		text.setText(ResUtils.getStringId(this, "com_prinevia_paysdk_string_dialog_notice_txt1"));
		IntentFilter filter = new IntentFilter(ACTION_SENT);
		// The overload that takes receiver flags exists only from API 33, so older devices use the
		// two-argument form.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(sentReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(sentReceiver, filter);
		}
		registered = true;
		Intent sentIntent = new Intent(ACTION_SENT).setPackage(getPackageName());
		// The SMS body is the prepay content, a space and the trace's product ssc. The
		// PendingIntent fires the ACTION_SENT broadcast when the send is reported, and no delivery
		// intent is given.
		SmsSender.sendTextMessage(prepay.getNumber(), prepay.getContent() + " " + trace.getProductSsc(),
				PendingIntent.getBroadcast(this, 0, sentIntent, PendingIntent.FLAG_IMMUTABLE), null);
	}

	private void poll() {
		VerifyRequest req = new VerifyRequest();
		req.setOrderId(preorderData.getCyOrderId());
		req.setAppId(Utils.getAppId(this));
		req.setMyId(trace.getMyId());
		req.setSessionId(Analytics.sessionId);
		// The request is signed with the order's app secret only after its other fields have been
		// filled.
		req.setSign(req.sign(order.getAppSecret()));
		new VerifyTask(this) {
			@Override
			protected void onPostRun(VerifyResponse response) {
				PaymentState state = response.getPaymentState();
				// A code of -1 ends the payment as a server error, whatever state came with it.
				if (response.getCode() == -1) {
					finishWithError(PaymentErrorCode.PAYMENT_SERVER_ERROR);
				} else if (state == PaymentState.STATUS_PART || state == PaymentState.STATUS_FULL || state == PaymentState.STATUS_EXCESS) {
					if (!response.isConfirmed()) {
						finishWithError(PaymentErrorCode.PAYMENT_UNCONSUMED);
						return;
					}
					PaymentResult result = newResult(state);
					result.setRealAmount(response.getRealAmount());
					result.setRealCurrency(response.getRealCurrency());
					result.setRate(response.getRate());
					result.setChannel(channel);
					finishWith(PrineVia.RESULT_PAY_CODE_SUCCESS, "result", result);
				} else if (state == PaymentState.STATUS_REFUND || state == PaymentState.STATUS_CHARGE_BACK) {
					finishWithError(PaymentErrorCode.PAYMENT_FAILED);
				} else {
					// Processing, null or any other state polls again, just as a failed request
					// does.
					pollAgain();
				}
			}

			@Override
			protected void onFailedRun(PaymentException e) {
				pollAgain();
			}
		}.execute(req);
	}

	private void pollAgain() {
		// With times 2 and period 1000, the first verify is followed by up to two more one second
		// apart. If the third still is not final, the result is processing.
		if (polls < times) {
			polls++;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					poll();
				}
			}, period);
		} else {
			finishProcessing();
		}
	}

	private void finishProcessing() {
		// Processing is reported with the success code, so the caller gets a result whose state
		// says the outcome is not yet final.
		PaymentResult result = newResult(PaymentState.STATUS_PROCESSING);
		result.setOperateId(Analytics.sessionId);
		finishWith(PrineVia.RESULT_PAY_CODE_SUCCESS, "result", result);
	}

	private PaymentResult newResult(PaymentState state) {
		PaymentResult result = new PaymentResult();
		result.setPaymentState(state);
		result.setOrder(order);
		result.setCyOrderId(preorderData.getCyOrderId());
		return result;
	}

	@Override
	public void onBackPressed() {
		// Once the SMS is sent the money may be taken, so leaving then reports processing.
		if (sent) {
			finishProcessing();
		} else {
			finishWithError(PaymentErrorCode.USER_CANCELED);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing pending polls here means no verify starts after the activity is gone.
		handler.removeCallbacksAndMessages(null);
		if (registered) {
			unregisterReceiver(sentReceiver);
		}
	}

	private void finishWithError(PaymentErrorCode ec) {
		if (ec == PaymentErrorCode.PAYMENT_UNCONSUMED) {
			// Only the unconsumed error adds a toast; every error still returns 201 with "ec".
			Toast.makeText(this, ResUtils.getStringId(this, "com_prinevia_paysdk_unconfumed_tip"), Toast.LENGTH_LONG).show();
		}
		finishWith(PrineVia.RESULT_PAY_CODE_ERROR, "ec", ec);
	}

	private void finishWith(int resultCode, String key, Serializable value) {
		// This guard ignores a second result, for example a poll reply that arrives after Back has
		// already finished the activity.
		if (isFinishing()) {
			return;
		}
		setResult(resultCode, new Intent().putExtra(key, value));
		finish();
	}
}
