/*
 * Shared base for the payment fragments hosted by PrineViaMainActivity. It reads the order and
 * action code from its arguments and runs a signed pre-order request. On success it stores the
 * session data and the response, then calls onPreOrderReady. A later trace request uses the stored
 * channel and preOrderResponse to choose, by numeric channel id, which activity, dialog update or
 * API singleton carries the payment on. Both network steps share one progress dialog and report to
 * Analytics, and a failure in either ends the host activity with an error code.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import com.prinevia.bean.Price;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.channel.creditcard.CreditCardFragmentActivity;
import com.prinevia.paysdk.channel.easy2pay.Easy2PayActivity;
import com.prinevia.paysdk.channel.fortumo.FortumoActivity;
import com.prinevia.paysdk.channel.fortumoapi.FortumoApi;
import com.prinevia.paysdk.channel.mopay.MobilePayActivity;
import com.prinevia.paysdk.channel.mopayapi.MopayApi;
import com.prinevia.paysdk.utils.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BasePaymentFragment extends BaseFragment {
	
	protected Order order;
	/**
	 * Same object as preOrderResponse.getData(). Both stay null until requestPreOrder succeeds,
	 * and buildBundle and requestTrace read them, so the pre-order must finish first.
	 */
	protected PaymentConfig preOrderInfo;
	protected PreOrderResponse preOrderResponse;
	/**
	 * Not assigned in this class; subclasses must set it before requestTrace, which reads its
	 * loading message and channel id.
	 */
	protected ChannelInfo channel;
	/**
	 * Set in onAttach; every dialog, intent and finish call goes through this activity.
	 */
	protected PrineViaMainActivity mainActivity;
	protected int actionCode;
	/**
	 * Created lazily by the first showProgress and reused by later calls.
	 */
	private ProgressDialog progressDialog;

	@Override  
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the fragment is attached to any other activity
		// type.
		mainActivity = (PrineViaMainActivity)activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment must be created with an arguments bundle. A missing "action_code" key reads
		// as 0.
		order = (Order) getArguments().getSerializable("order");
		actionCode = getArguments().getInt("action_code");
	}
	
	protected void showLoading() {
		showProgress(null);
	}
	
	protected void showProgress(String msg) {
		if(progressDialog==null){
			progressDialog = new ProgressDialog(mainActivity);
			// Non-cancelable, so the user cannot dismiss the spinner while a request runs; only
			// dismissProgress closes it.
			progressDialog.setCancelable(false);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dismissProgress();
				}
			});
		}
		// A null or empty message falls back to the localized loading string. This covers
		// showLoading and any channel without a loading message.
		String message = TextUtils.isEmpty(msg)?getString(ResUtils.getStringId(mainActivity, "com_prinevia_paysdk_loading")):msg;
		progressDialog.setMessage(message);
		// Calling again while the dialog is showing only replaces its text and does not show a
		// second dialog.
		if(!progressDialog.isShowing())
			progressDialog.show();
	}
	
	protected void dismissProgress() {
		// Does nothing if showProgress has never run.
		if(progressDialog!=null)
			progressDialog.cancel();
	}
	
	@Override
	public boolean isCancelableOnBack() {
		return false;
	}
	
	/**
	 * Sends the trace bean through a TraceTask, then dispatches on the channel id once the result
	 * arrives. A failed task, a non-successful result or a non-numeric channel id ends the payment
	 * with PAYMENT_FAILED. A numeric id with no case here falls into default and does nothing,
	 * after the dialog is already dismissed.
	 */
	public void requestTrace(final TraceBean bean)  {
		new TraceTask(getActivity()){
			@Override
			protected void onPreRun(){
				showProgress(channel.getLoadingMessage());
			}
			@Override
			protected void onPostRun(TraceResult result) {
				dismissProgress();
				// Integer.MIN_VALUE marks "not parsed". For example, a channel id of "abc" keeps
				// it, so the trace is logged with an exception message and the else branch fails
				// the payment.
				int intChannelCode = Integer.MIN_VALUE;
				try{
					intChannelCode = Integer.valueOf(channel.getChannelId());
				}catch(NumberFormatException nfe){
					nfe.printStackTrace();
				}
				// Logged before the dispatch, so every completed trace is tracked, including ones
				// that go on to fail.
				logTraceStart(result,intChannelCode);
				if(intChannelCode!=Integer.MIN_VALUE&&result.isSuccess()){
					switch(intChannelCode){
					case -1:
						// For channel -1 the result screen is shown in place only when the server
						// result code is 0; any other code fails the payment.
						if (result.getResultCode() == 0) {
							ResultFragment resultFragment = new ResultFragment();
							mainActivity.showFragment(resultFragment,buildBundle(bean,result));
							break;
						}
						mainActivity.finishWithError(PaymentErrorCode.PAYMENT_FAILED);
						break;
					case 1:
						startMobilePay(buildBundle(bean,result));
						break;
					case 8:
					case 9:
					case 10:
					case 12:
					case 13:
					case 15:
					case 23:
					case 40:
					case 41:
					case 42:
					case 43:
					case 46:
						// These ids stay in the current dialog, which mainActivity refreshes with
						// the new bundle.
						mainActivity.updateDialog(buildBundle(bean,result));
						break;
					case 17:
						startFortumo(buildBundle(bean,result));
						break;
					case 65:
						startCreditCard(buildBundle(bean,result));
						break;
					case 66:
						startEasy2Pay(buildBundle(bean,result));
						break;
					case 79:
						// Ids 79 and 80 skip the bundle and pass the raw objects straight to the
						// API singletons.
						FortumoApi.getInstance().start(mainActivity, channel, preOrderResponse,result, order, actionCode);
						break;
					case 80:
						MopayApi.getInstance().start(mainActivity, channel, preOrderResponse,result, order, actionCode);
						break;
					default:
						break;
					}
					
				}else{
					mainActivity.finishWithError(PaymentErrorCode.PAYMENT_FAILED);
				}
			}

			@Override
			protected void onFailedRun(PaymentException e) {
				logTraceFailed(bean);
				mainActivity.finishWithError(PaymentErrorCode.PAYMENT_FAILED);
			}
		}.execute(bean);
	}

	/**
	 * Packs what a channel screen needs: the order, pre-order data, channel, a price and the
	 * action code. bean and response are optional and are added only when non-null.
	 * preOrderResponse must already be set, or its getters throw NullPointerException.
	 */
	public Bundle buildBundle(TraceBean bean, TraceResult response) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("order", order);
		bundle.putSerializable("preorder_data", preOrderResponse.getData());
		bundle.putSerializable("channel", channel);
		// A new Price is filled from the pre-order price's currency, amount and country, so the
		// bundle carries its own Price object.
		Price price = new Price();
		price.setCurrency(preOrderResponse.getPrice().getCurrency());
		price.setAmount(preOrderResponse.getPrice().getAmount());
		price.setCountry(preOrderResponse.getPrice().getCountry());
		bundle.putSerializable("price", price);
		if (bean != null) {
			bundle.putSerializable("trace_bean", bean);
		}
		if (response != null) {
			bundle.putSerializable("trace", response);
		}
		bundle.putInt("action_code", actionCode);
		return bundle;
	}
	
	/**
	 * Hook run once after a pre-order succeeds and all its state is stored; the base version does
	 * nothing.
	 */
	protected void onPreOrderReady(){
		
	}

	private void logTraceStart(TraceResult response,int intChannelCode) {
		TrackEvent e = new TrackEvent(103);
		// Only the non-numeric channel case adds an exception message. The serial number and
		// channel id are always recorded.
		if(intChannelCode==Integer.MIN_VALUE){
			e.put(TrackKey.ExceptionMsg,"startMakeTraceTask NumberFormatException");
		}
		e.put(TrackKey.SerialNumber, response.getSerialNumber());
		e.put(TrackKey.ChannelType, channel.getChannelId());
		Analytics.getInstance().track(e);
	}
	
	private void logTraceFailed(TraceBean bean) {
		TrackEvent e = new TrackEvent(103);
		// When online, the failing trace URL is logged; offline, only a fixed error message is
		// logged.
		if(Connectivity.isConnected(mainActivity))
			e.put(TrackKey.ExceptionMsg, bean.toUrl());
		else
			e.put(TrackKey.IERR, ErrorMessages.START_MAKE_TRACE_TASK_FAILED);
		Analytics.getInstance().track(e);
	}

	/**
	 * Builds a PreOrderRequest from the order, the device and the locale, signs it, and then sends
	 * it on a PreOrderTask. Direct-pay actions also carry token fields taken from the product
	 * detail JSON.
	 */
	protected void requestPreOrder() {
		Date d = new Date();
		final PreOrderRequest request = new PreOrderRequest();
		request.setPhoneNumber(Utils.getPhoneNumber(mainActivity));
		request.setIsCpDeal(order.getIsCpDealValue());
		request.setAppId(Utils.getAppId(mainActivity));
		request.setRequestTime(PrineVia.DATE_FORMAT.format(d));
		request.setCountry(order.getCountry());
		request.setOrderId(order.getOrderID());
		request.setCpOrderTime(order.getCpOrderTime());
		// getCpUserId must not return null, since trim is called on it. A blank id leaves the
		// field unset.
		if(!TextUtils.isEmpty(order.getCpUserId().trim())){
			request.setCpUserId(order.getCpUserId());
		}
		request.setCurrency(order.getCurrency());
		request.setPayMode(1);
		request.setPartPay(order.getPartPay());
		request.setProductName(order.getProductName());
		request.setAmount(order.getAmount());
		request.setPlatform("5");
		request.setSdkVersion(PrineVia.BUILD);
		request.setLanguage(this.getResources().getConfiguration().locale.getLanguage());
		request.setTimeZone(Utils.getTimeZone());
		request.setMccMnc(Utils.getMCCMNC(mainActivity));
		// Device details are sent as one JSON string. If a put throws, the keys added so far are
		// still sent.
		JSONObject deviceInfoObj = new JSONObject();
		try {
			deviceInfoObj.put("deviceId", Utils.getDeviceId(mainActivity));
			deviceInfoObj.put("deviceMac", Utils.getMacAddress(mainActivity));
			deviceInfoObj.put("deviceImei", Utils.getIMEI(mainActivity));
			deviceInfoObj.put("deviceName", Build.DEVICE);
			deviceInfoObj.put("deviceFactoryName", Build.BRAND);
			deviceInfoObj.put("deviceType", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request.setDeviceInfo(deviceInfoObj.toString());
		request.setProductDetail(order.getProductDetail());
		// The sign is computed here, before the direct-pay token fields below are set.
		request.setSign(request.buildSign(order.getAppSecret()));
		
		if (actionCode == PrineVia.ACTION_CODE_DIRECT_PAY) {
			try {
				JSONObject obj = new JSONObject(order.getProductDetail());
				// optInt returns 0 for missing keys, so a product detail without them sends zeros.
				// Invalid JSON skips all four setters, including setTokenPay.
				int cyTokens = obj.optInt("cyToken");
				int buyCard = obj.optInt("isCard");
				int cardId = obj.optInt("cytokenSetId");
				request.setIsCard(buyCard);
				request.setTokenSetId(cardId);
				request.setCyToken(cyTokens);
				request.setTokenPay(1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		new PreOrderTask(mainActivity) {
			@Override
			protected void onPreRun() {
				super.onPreRun();
				showLoading();
			}

			@Override
			protected void onPostRun(PreOrderResponse response) {
				super.onPostRun(response);
				dismissProgress();
				// A response with code -1 has its message shown as a toast before the payment
				// ends. A null response is logged and also fails. Any other response is handled as
				// a success.
				if (response != null && response.getCode() == -1) {
					Toast.makeText(this.getContext(), response.getMessage(),Toast.LENGTH_LONG).show();
					mainActivity.finishWithError(PaymentErrorCode.PRE_PLACE_ORDER_FAILED);
				} else {
					if (response == null) {
						logPreOrderException();
						mainActivity.finishWithError(PaymentErrorCode.PRE_PLACE_ORDER_FAILED);
					} else {
						// The uid, session and access key are saved to SessionStore, where later
						// pay and confirm requests look for the session first.
						SessionStore.getInstance(mainActivity).setUid(response.getData().getUid());
						SessionStore.getInstance(mainActivity).setSession(response.getData().getSession());
						SessionStore.getInstance(mainActivity).setAccessKey(response.getData().getAccessKey());
						preOrderResponse = response;
						preOrderInfo = response.getData();
						// A cpDealFlag of 0 clears the order's cp-deal flag; any other value
						// leaves it unchanged.
						if(response.getData().getCpDealFlag()==0){
							order.setIsCpDeal(false);
						}
						if (mainActivity != null) {
							SessionStore.getInstance(mainActivity).setGatewayUrl(response.getData().getGatewayUrl());
						}
						logPreOrderSuccess(response);
						// Runs last, after every field is stored, so subclasses can read
						// preOrderResponse and preOrderInfo.
						onPreOrderReady();
					}
				}
			}

			@Override
			protected void onFailedRun(PaymentException e) {
				super.onFailedRun(e);
				dismissProgress();
				logPreOrderFailed();
				mainActivity.finishWithError(PaymentErrorCode.PRE_PLACE_ORDER_FAILED);
			}
		}.execute(request);
	}
	
	/**
	 * The four start methods differ only in the target activity. Each forwards the bundle and the
	 * current orientation and starts for result with REQUEST_PAY_CODE, so mainActivity receives
	 * the outcome.
	 */
	public void startMobilePay(Bundle b) {
		Intent it = new Intent();
		it.setClass(mainActivity, MobilePayActivity.class);
		it.putExtras(b);
		it.putExtra("orientation", getResources().getConfiguration().orientation);
		mainActivity.startActivityForResult(it, PrineVia.REQUEST_PAY_CODE);
	}
	
	public void startFortumo(Bundle b){
		Intent intent = new Intent();
		intent.setClass(mainActivity, FortumoActivity.class);
		intent.putExtras(b);
		intent.putExtra("orientation", getResources().getConfiguration().orientation);
		mainActivity.startActivityForResult(intent, PrineVia.REQUEST_PAY_CODE);
	}
	
	public void startCreditCard(Bundle b) {
		Intent intent = new Intent();
		intent.setClass(mainActivity, CreditCardFragmentActivity.class);
		// Here orientation is added before putExtras, so an "orientation" key inside the bundle
		// would replace it. The other three start methods add it after the bundle.
		intent.putExtra("orientation", getResources().getConfiguration().orientation);
		intent.putExtras(b);
		mainActivity.startActivityForResult(intent, PrineVia.REQUEST_PAY_CODE);
	}
	
	public void startEasy2Pay(Bundle b) {
		Intent it = new Intent();
		it.setClass(mainActivity, Easy2PayActivity.class);
		it.putExtras(b);
		it.putExtra("orientation", getResources().getConfiguration().orientation);
		mainActivity.startActivityForResult(it, PrineVia.REQUEST_PAY_CODE);
	}

	private void logPreOrderException() {
		TrackEvent preOrderException = new TrackEvent(101);
		preOrderException.put(TrackKey.ExceptionMsg, "onPostRun preOrder exception!"+ order.toString());
		Analytics.getInstance().track(preOrderException);
	}
	
	private void logPreOrderSuccess(PreOrderResponse response) {
		TrackEvent preOrderSuccess = new TrackEvent(101);
		// Sets the country and trade number on the Analytics singleton before the success event is
		// tracked.
		Analytics.getInstance().country = this.order.getCountry();
		Analytics.getInstance().tradeNo = response.getData().getTradeNo();
		Analytics.getInstance().track(preOrderSuccess);
	}
	
	private void logPreOrderFailed() {
		TrackEvent preOrderException = new TrackEvent(101);
		// When online, the order text is logged; offline, only a fixed error message is logged.
		if (Connectivity.isConnected(getActivity()))
			preOrderException.put(TrackKey.ExceptionMsg,
					"preOrder exception!" + order.toString());
		else
			preOrderException.put(TrackKey.IERR,
					ErrorMessages.PREPLACEORDERTASK_FAILED);
		Analytics.getInstance().track(preOrderException);

	}
	
}
