/*
 * Runs one SMS payment for an order and reports the result to the host activity and to PrineVia.
 * start saves the order context, reads the poll count and poll delay from the channel's JSON
 * params, registers this object for the SMS-sent broadcast and asks the server for prepay data. If
 * the prepay succeeds, a dialog sends the SMS, either at once or after the user confirms. The sent
 * broadcast posts handler message 2, which runs submitPayment; states that are not settled yet are
 * polled again through retryOrFail. Each final path clears the rotation flag, shows a status in
 * the dialog and, after a delay, dismisses it and either finishes the activity or hands the error
 * to its error screen.
 */
package com.prinevia.paysdk.channel.fortumoapi;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.utils.Utils;
import com.prinevia.sdk.PaymentException;
import com.prinevia.sdk.PrepayRequest;
import com.prinevia.sdk.PrepayResponse;
import com.prinevia.sdk.PrepayTask;
import com.prinevia.sdk.SmsSender;
import com.prinevia.sdk.Analytics;
import com.prinevia.sdk.ResUtils;
import com.prinevia.sdk.VerifyTask;
import com.prinevia.sdk.TrackEvent;
import com.prinevia.sdk.TrackKey;
import com.prinevia.sdk.ChannelInfo;
import com.prinevia.sdk.TraceResult;
import com.prinevia.sdk.PreOrderResponse;
import com.prinevia.sdk.VerifyRequest;
import com.prinevia.sdk.VerifyResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists, shared through getInstance, and it acts as its own receiver for the
 * sent-SMS action registered in start.
 */
public class FortumoApi extends BroadcastReceiver {

	/**
	 * Created on the first getInstance call and reused for every later payment, so any field that
	 * start does not reset keeps its value from the previous payment.
	 */
	private static FortumoApi instance;
	private PrineViaMainActivity activity;
	private ProgressDialog progressDialog;
	private PreOrderResponse orderInfo;	
	private TraceResult productInfo;
	private Order order;
	/**
	 * times is how many extra verify calls retryOrFail may schedule; period is the delay between
	 * them in milliseconds, as passed to sendEmptyMessageDelayed.
	 */
	private int times;
	private long period;
	private AlertDialog dialog = null;
	private View dialogView;
	private ProgressBar progressBar;
	private TextView titleText;
	private TextView contentText;
	
	private TextView infoLabel;
	private TextView infoText;
	private Button confirmButton;
	private Button cancelButton;
	
	private LinearLayout buttonLayout;
	private LinearLayout infoLayout;
	private LinearLayout loadingLayout;
	
	private LinearLayout timeoutLayout;
	private Button dialogConfirmButton;
	private Button dialogCancelButton;
	private TextView noticeText;
	
	/**
	 * Read only in showFailure, where it decides between the activity's error screen and finishing
	 * with the error.
	 */
	private int payMode;
	private ChannelInfo channelConfig;
	/**
	 * Resource ids of the three notices that the rotation thread cycles through every 3 seconds.
	 */
	int[] noticeTexts = new int[3];
	
	/**
	 * Grows without bound; only its value mod 3 is used, so index 4 shows noticeTexts[1].
	 */
	private int noticeIndex=0;
	/**
	 * rotating keeps the notice thread looping, and every outcome path sets it to false to stop
	 * that thread; cancelMode records whether the timeout panel is asking the user to confirm a
	 * cancel.
	 */
	private boolean rotating = false;
	private boolean cancelMode = false;
	
	private FortumoApi() {
		
	}

	public static FortumoApi getInstance() {
		if (instance == null) {
			instance = new FortumoApi();
		}
		return instance;
	}

	public void start(PrineViaMainActivity activity, ChannelInfo channel, PreOrderResponse preRes, TraceResult productCfg, Order order, int payMode) {
		this.activity = activity;
		this.orderInfo = preRes;				
		this.payMode = payMode;
		this.order = order;
		// Resetting the count gives each new payment its full set of retries, because the instance
		// is reused.
		this.retryCount = 0;
		
		this.channelConfig = channel;
		this.productInfo = productCfg;
		
		// Shown while the prepay request runs and dismissed in that request's callbacks.
		progressDialog = new ProgressDialog(this.activity);
		progressDialog.setMessage("Loading...");
		
		String otherInfo = channel.getParams();
		JSONObject jObj = null;
		try {
		    jObj = new JSONObject(otherInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(null == jObj){
            try {
                throw new Exception("Other is NULL");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            // If the params are not valid JSON, times and period keep their earlier values on this
            // shared instance (0 on first use). optInt also yields 0 for a missing key.
            times = jObj.optInt("times");
            period = jObj.optInt("period");
        }
		
		// Registered before the prepay so that the SMS-sent broadcast is caught; the success,
		// pending, failure and prepay-error paths each unregister it.
		activity.registerReceiver(this, new IntentFilter("com.prinevia.sdk.sms.sended"));
		requestPrepay();
	}
	
	/**
	 * Starts two threads: one sends the SMS with a PendingIntent that broadcasts the action
	 * onReceive listens for, and one swaps the loading panel for the timeout panel after 10
	 * seconds unless paid is true by then. paid is reset first so that a success from an earlier
	 * payment cannot hide the timeout.
	 */
	public void sendSms(final String number, final String content) {
		this.paid = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The product ssc is appended after a space, so content "PAY" with ssc "X1" sends
				// "PAY X1".
				SmsSender.sendTextMessage(
						number, 
						content + " " + FortumoApi.this.productInfo.getProductSsc(), 
						PendingIntent.getBroadcast(activity, 0, new Intent("com.prinevia.sdk.sms.sended"), 0), null);
				
			}
		}).start();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// paid is set only by a confirmed verify response, so the timeout panel
					// appears even while polling continues if confirmation takes longer than 10
					// seconds.
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (paid == false) {
							loadingLayout.setVisibility(View.GONE);
							timeoutLayout.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}).start();
		
	}
	
	/**
	 * Inflates the dialog layout, looks up every view by its resource name, wires the buttons and
	 * shows the dialog. The view fields used by sendSms, showSuccess and showPendingResult are set
	 * only here, so this must run before them.
	 */
	private void showLoadingDialog(final PrepayResponse smsInfo) {
		noticeTexts[0] = ResUtils.getStringId(activity, "com_prinevia_paysdk_string_dialog_notice_txt1");
		noticeTexts[1] = ResUtils.getStringId(activity, "com_prinevia_paysdk_string_dialog_notice_txt2");
		noticeTexts[2] = ResUtils.getStringId(activity, "com_prinevia_paysdk_string_dialog_notice_txt3");
		dialogView = LayoutInflater.from(activity).inflate(ResUtils.getLayoutId(activity, "com_prinevia_paysdk_loading_dialog_layout"), null);
		progressBar = (ProgressBar) dialogView.findViewById(ResUtils.getId(activity, "progressBar"));
		titleText = (TextView) dialogView.findViewById(ResUtils.getId(activity, "notice_title"));
		contentText = (TextView) dialogView.findViewById(ResUtils.getId(activity, "notice_content"));
		
		infoLabel = (TextView) dialogView.findViewById(ResUtils.getId(activity, "info_label"));
		infoText = (TextView) dialogView.findViewById(ResUtils.getId(activity, "infos"));
		confirmButton = (Button) dialogView.findViewById(ResUtils.getId(activity, "confirm"));
		cancelButton = (Button) dialogView.findViewById(ResUtils.getId(activity, "cancel"));
		
		buttonLayout = (LinearLayout) dialogView.findViewById(ResUtils.getId(activity, "btn_linear"));
		infoLayout = (LinearLayout) dialogView.findViewById(ResUtils.getId(activity, "info_linear"));
		loadingLayout = (LinearLayout) dialogView.findViewById(ResUtils.getId(activity, "loadinglinear"));
		
		timeoutLayout = (LinearLayout) dialogView.findViewById(ResUtils.getId(activity, "timeout_dialog"));
		dialogConfirmButton = (Button) dialogView.findViewById(ResUtils.getId(activity, "btn_confirm"));
		dialogCancelButton = (Button) dialogView.findViewById(ResUtils.getId(activity, "btn_cancel"));
		noticeText = (TextView) dialogView.findViewById(ResUtils.getId(activity, "light_text"));
		
		// Unless the user has to confirm first, the SMS is sent right away
		if ("1".equals(smsInfo.getConfirmType()) == false) {
			progressBar.setVisibility(View.VISIBLE);
			buttonLayout.setVisibility(View.GONE);
			infoLayout.setVisibility(View.GONE);
			sendSms(smsInfo.getNumber(), smsInfo.getContent());
		}
		// Shows price, currency and a question mark, for example "1.99 EUR ?".
		titleText.setText(productInfo.getPrice() + " "+ productInfo.getCurrency() + " ?");
		contentText.setText(activity.getResources().getString(ResUtils.getStringId(activity, "com_prinevia_paysdk_string_fortumo_api_loading")));
		
		// Reveals the prepay info text in place of the label, only when that text is not empty;
		// otherwise tapping does nothing.
		infoLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(smsInfo.getInfo()) == false) {
					infoLabel.setVisibility(View.GONE);
					infoText.setText(smsInfo.getInfo());
				}
			}
		});
		// For confirm type "1" the SMS waits for this button, which repeats the steps of the
		// automatic send.
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressBar.setVisibility(View.VISIBLE);
				buttonLayout.setVisibility(View.GONE);
				infoLayout.setVisibility(View.GONE);
				sendSms(smsInfo.getNumber(), smsInfo.getContent());
			}
		});
		// Cancelling before any SMS is sent reports USER_CANCELED.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
				showFailure(PaymentErrorCode.USER_CANCELED, activity.getResources().getString(ResUtils.getStringId(activity, "com_prinevia_paysdk_string_fortumo_api_failed")));
			}
		});
		// In normal mode this starts the notice rotation thread, at most one at a time because
		// rotating guards it; in cancel mode it confirms the cancel and fails the payment as
		// USER_CANCELED.
		dialogConfirmButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(!cancelMode){
				if (rotating == false) {
					rotating = true;
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							while(rotating){
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									noticeText.setText(noticeTexts[(noticeIndex%3)]);
								}
							});
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							noticeIndex++;
						}
					}
					}).start();
					
					
				}
				}else{
					// Removing message 2 drops any queued poll so no new verify starts after the
					// cancel; a verify that is already running is not stopped.
					cancelMode = false;
					rotating = false;
					handler.removeMessages(2);
					dismissDialog();
					showFailure(PaymentErrorCode.USER_CANCELED,
							activity.getResources().getString(ResUtils.getStringId(activity, "com_prinevia_paysdk_string_dialog_cancel_notice")));
				}
			}
			
		});
		// Always stops the rotation, then toggles cancelMode and switches the button labels and
		// the notice between the cancel-confirm texts and the normal texts.
		dialogCancelButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				rotating=false;
				if(!cancelMode){
					cancelMode=true;
					dialogConfirmButton.setText(activity.getResources().getString(ResUtils.getStringId(activity, "com_prinevia_paysdk_string_dialog_confirm_btn_ok")));
					dialogCancelButton.setText(activity.getResources().getString(ResUtils.getStringId(activity, "com_prinevia_paysdk_string_dialog_cancel_btn_back")));
					noticeText.setText(activity.getResources().getString(ResUtils.getStringId(activity, "com_prinevia_paysdk_string_dialog_cancel_notice")));
				}else{
					cancelMode=false;
					dialogConfirmButton.setText(activity.getResources().getString(ResUtils.getStringId(activity, "com_prinevia_paysdk_string_dialog_confirm_btn")));
					dialogCancelButton.setText(activity.getResources().getString(ResUtils.getStringId(activity, "com_prinevia_paysdk_string_dialog_cancel_btn")));
					noticeText.setText(activity.getResources().getString(ResUtils.getStringId(activity, "com_prinevia_paysdk_string_dialog_notice_txt")));
				}
				
			}
			
		});
		
		// The window feature is requested before show, while the width and the content view are
		// applied to the window that show creates.
		dialog = new AlertDialog.Builder(activity).create();
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();
		// Three quarters of the screen width, for example 810 px when screenWidth is 1080.
		dialog.getWindow().setLayout(PrineViaMainActivity.screenWidth * 3 / 4, LayoutParams.WRAP_CONTENT);
		dialog.setContentView(dialogView);
	}

	/**
	 * The null check covers the failure paths that run before showLoadingDialog has created the
	 * dialog.
	 */
	private void dismissDialog() {
		if (dialog != null) {
			dialog.cancel();
		}
	}
	
	/**
	 * Set to true only when verification confirms the payment, and read by the 10-second timeout
	 * thread in sendSms.
	 */
	private boolean paid = false;
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any broadcast with the registered action, whatever its result code, starts verification
		// by posting message 2 to the handler.
		handler.sendEmptyMessage(2);
	}
	
	/**
	 * Builds a verify request signed with the app secret and sorts the reply. Code -1 is a
	 * failure. Part, full or excess states are a success when confirmed and PAYMENT_UNCONSUMED
	 * otherwise. Refund and charge-back states are failures. Any other state, and any task
	 * failure, goes to retryOrFail.
	 */
	private void submitPayment() {
		VerifyRequest req = new VerifyRequest();
		req.setOrderId(orderInfo.getData().getCyOrderId());
		req.setAppId(Utils.getAppId(activity));
		req.setSessionId(Analytics.getInstance().sessionId);
		req.setSign(req.sign(this.order.getAppSecret()));
		new VerifyTask(activity) {
			@Override
			protected void onPreRun() {
				super.onPreRun();
			}
			
			@Override
			protected void onPostRun(VerifyResponse response) {
				super.onPostRun(response);
				if (response.getCode() == -1) {
				    /* post track event */
                    TrackEvent event = new TrackEvent(104);
                    event.put(TrackKey.ExceptionMsg, "Easy2Pay (code:-1)");
                    Analytics.getInstance().track(event);
					
					showFailure(PaymentErrorCode.PAYMENT_FAILED, activity.getResources().getString(ResUtils.getStringId(activity, "com_prinevia_paysdk_string_fortumo_api_failed")));
					return;
				}
				if (response.getPaymentState() == PaymentState.STATUS_PART || response.getPaymentState() == PaymentState.STATUS_FULL || response.getPaymentState() == PaymentState.STATUS_EXCESS) {
					// A payment in one of these states but not confirmed fails as
					// PAYMENT_UNCONSUMED, which in showFailure also shows a toast and finishes the
					// activity.
					if(!response.isConfirmed()) {
						showFailure(PaymentErrorCode.PAYMENT_UNCONSUMED, activity.getResources().getString(ResUtils.getStringId(activity, "com_prinevia_paysdk_string_fortumo_api_failed")));
					} else {
						// Setting paid keeps the timeout panel hidden if the 10-second wait has
						// not run out yet.
						paid=true;
						PaymentResult result = new PaymentResult();
						result.setPaymentState(response.getPaymentState());
						result.setOrder(order);
						result.setRealAmount(response.getRealAmount());
						result.setRealCurrency(response.getRealCurrency());		
						result.setCyOrderId(orderInfo.getData().getCyOrderId());
						result.setRate(response.getRate());
						showSuccess(result);
					}
				} else if (response.getPaymentState() == PaymentState.STATUS_REFUND || response.getPaymentState() == PaymentState.STATUS_CHARGE_BACK || response.getPaymentState() == PaymentState.STATUS_REFUND) {
					showFailure(PaymentErrorCode.PAYMENT_FAILED, activity.getResources().getString(ResUtils.getStringId(activity, "com_prinevia_paysdk_string_fortumo_api_failed")));
				} else {
					// not settled yet, poll again
					retryOrFail(response);
				}
			}
			
			@Override
			protected void onFailedRun(PaymentException exception) {
				super.onFailedRun(exception);
				// A failed request uses up a retry just as an unsettled state does.
				retryOrFail(null);
			}
			
		}.execute(req);
	}
	
	// Message 2 polls the payment state
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only message 2 is handled; other values are ignored.
			switch (msg.what) {
			case 2:
				submitPayment();
				break;
			}
		}
	};
	
	/**
	 * Counts the polls scheduled so far for the current payment; start resets it.
	 */
	private int retryCount = 0;
	private void retryOrFail(VerifyResponse response) {
		// Allows exactly times extra polls: with times 3, retryCount goes 0→1→2→3 over three
		// scheduled polls, and the next unsettled reply takes the pending path, giving four verify
		// calls in all. With times 0 the first unsettled reply goes straight to pending.
		if (retryCount <= times - 1) {
			retryCount++;
			handler.sendEmptyMessageDelayed(2, period);
		} else {
			// Clears any queued poll so that none fires after the pending result is reported.
			handler.removeMessages(2);
			showPendingResult();
		}
	}
	
	/**
	 * Shows a yellow wait title and, after 3 seconds, reports STATUS_PROCESSING with the analytics
	 * session id as operate id, using the success result code, then finishes the activity.
	 */
	private void showPendingResult(){
		rotating = false;
		loadingLayout.setVisibility(View.VISIBLE);
		timeoutLayout.setVisibility(View.GONE);
		activity.unregisterReceiver(this);
		progressBar.setVisibility(View.GONE);
		titleText.setTextColor(Color.YELLOW);
		titleText.setText(activity.getResources().getString(ResUtils.getStringId(activity, "com_prinevia_paysdk_string_fortumo_api_wait")));
		contentText.setVisibility(View.GONE);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dismissDialog();
				PaymentResult result = new PaymentResult();
				result.setPaymentState(PaymentState.STATUS_PROCESSING);		
				result.setOperateId(Analytics.getInstance().sessionId);
				result.setOrder(order);
				result.setCyOrderId(orderInfo.getData().getCyOrderId());
				Intent intent = new Intent();
				intent.putExtra("result", result);
				PrineVia.getInstance().ensurePaymentCallback(PrineVia.REQUEST_PAY_CODE, PrineVia.RESULT_PAY_CODE_SUCCESS, intent);
				activity.finish();
			}
		}, 3000);
	}
	
	/**
	 * Shows the message in red when the dialog views exist and, after 2 seconds, dismisses the
	 * dialog and routes the error code as described inside.
	 */
	private void showFailure(final PaymentErrorCode errorCode, String message) {
		rotating = false;
		activity.unregisterReceiver(this);
		// A refused prepay fails before showLoadingDialog has made the dialog's views.
		if (loadingLayout != null) {
			loadingLayout.setVisibility(View.VISIBLE);
			timeoutLayout.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			titleText.setTextColor(Color.RED);
			titleText.setText(message);
			contentText.setVisibility(View.GONE);
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dismissDialog();
				if (errorCode == PaymentErrorCode.PAYMENT_UNCONSUMED) {
					// The toast is shown before the activity finishes, because PAYMENT_UNCONSUMED
					// always takes the finishWithError branch.
					Toast.makeText(activity, ResUtils.getStringId(activity, "com_prinevia_paysdk_unconfumed_tip"), Toast.LENGTH_LONG).show();					
				}
				// Unconsumed payments, and any failure when payMode is 2 or direct pay, finish the
				// activity with the error. Other failures go to the activity's error screen.
				if(errorCode != PaymentErrorCode.PAYMENT_UNCONSUMED && payMode != PrineVia.ACTION_CODE_MOBILE && payMode != PrineVia.ACTION_CODE_DIRECT_PAY) {
					activity.showPaymentError(errorCode);
				} else {
					activity.finishWithError(errorCode);
				}
			}
		}, 2000);
	}
	
	/**
	 * Shows a green title parsed from an HTML string and, after 3 seconds, attaches the channel
	 * config to the result and delivers it through the PrineVia callback before finishing.
	 */
	private void showSuccess(final PaymentResult result) {
		rotating = false;
		loadingLayout.setVisibility(View.VISIBLE);
		timeoutLayout.setVisibility(View.GONE);
		activity.unregisterReceiver(this);
		progressBar.setVisibility(View.GONE);
		titleText.setTextColor(Color.GREEN);
		titleText.setText(Html.fromHtml(activity.getResources().getString(ResUtils.getStringId(activity, "com_prinevia_paysdk_string_fortumo_api_success"))));
		contentText.setVisibility(View.GONE);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dismissDialog();
				Intent intent = new Intent();
				result.setChannel(channelConfig);
				intent.putExtra("result", result);
				PrineVia.getInstance().ensurePaymentCallback(PrineVia.REQUEST_PAY_CODE, PrineVia.RESULT_PAY_CODE_SUCCESS, intent);
				activity.finish();
			}
		}, 3000);
	}
	
	/**
	 * True only when a SIM is available and its ISO country equals countryCode ignoring case, so
	 * "us" matches "US"; an empty ISO country gives false.
	 */
	public static boolean isSimCountryMatch(Context context, String countryCode) {
		boolean isSimAvailable = Utils.isSimCardAvailable(context);
		String simIso = Utils.getCountryIso(context, "");
		boolean isCountryMatch = false;
		if (!TextUtils.isEmpty(simIso)) {
			isCountryMatch = simIso.toUpperCase().equals(countryCode.toUpperCase());
		}
		return isSimAvailable && isCountryMatch;
	}
	
	/**
	 * Sends the channel, price as a string, channel code, account id, product ssc and, when known,
	 * the network codes; the reply decides between the dialog and a failure.
	 */
	private void requestPrepay(){
		String channelId = channelConfig.getChannelId();
		PrepayRequest req = new PrepayRequest();
		req.setChannelId(channelId);
		req.setPrice(productInfo.getPrice()+"");
		req.setChannelCode(channelConfig.getChannelCode());
		req.setAccountId(orderInfo.getAccount().getId());
		req.setProductSsc(productInfo.getProductSsc());
		String mcc_mnc = Utils.getMCCMNC(activity);
		if(!TextUtils.isEmpty(mcc_mnc)) {
			// Takes the first three characters as MCC and only the fourth and fifth as MNC, so
			// "26201" gives "262" and "01".
			String mcc = mcc_mnc.substring(0,3);
			String mnc = mcc_mnc.substring(3,5);
			req.setMcc(mcc);
			req.setMnc(mnc);
		}
		new PrepayTask(activity) {
			
			@Override
			protected void onPreRun() {
				super.onPreRun();
				if (progressDialog != null) {
					progressDialog.show();
				}				
			}
			
			@Override
			protected void onPostRun(PrepayResponse response) {
				super.onPostRun(response);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// Code 0 opens the payment dialog; any other code shows a toast and then fails,
				// before the dialog views exist.
				if (response.getCode() == 0) {
					showLoadingDialog(response);
				} else {
					Toast.makeText(
							activity, 
							activity.getResources().getString(ResUtils.getStringId(activity, "com_mobogenie_paysdk_pay_error")), 
							Toast.LENGTH_LONG).show();
					showFailure(PaymentErrorCode.PAYMENT_FAILED, activity.getResources().getString(ResUtils.getStringId(activity, "com_prinevia_paysdk_string_fortumo_api_failed")));
				}
			}
			
			@Override
			protected void onFailedRun(PaymentException exception) {
				super.onFailedRun(exception);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// A request that does not complete skips the dialog entirely: this path
				// unregisters the receiver and finishes with PAYMENT_SERVER_ERROR at once.
				activity.unregisterReceiver(FortumoApi.this);
				activity.finishWithError(PaymentErrorCode.PAYMENT_SERVER_ERROR);
			}
		}.execute(req);
	}

}
