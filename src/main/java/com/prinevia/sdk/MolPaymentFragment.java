/*
 * Channel view for payments where the user enters a PIN and, on some channels, a serial number.
 * The constructor reads the verify URL, merchant id and back URL from the channel, plus the
 * gameid, c and r params. setupViews maps the numeric channel id to a name in CHANNEL_NAMES, and
 * that name decides which inputs are shown and required. On submit, a PaymentRequest goes through
 * PaymentTask, and the reason code in the reply selects success or error; the outcome is tracked
 * to Analytics.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.utils.DebugUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MolPaymentFragment extends BaseChannelView {

	private static final String TAG=MolPaymentFragment.class.getName();
	
	/**
	 * Maps channel ids 40 to 43 to the names sent as the channel parameter. setupViews and
	 * submitPayment compare against these exact strings.
	 */
	public static final HashMap<Integer, String> CHANNEL_NAMES = new HashMap<Integer, String>() {
		{
			put(40, "12call");
			put(41, "truemoney");
			put(42, "molpoint");
			put(43, "zest");
		}
	};
	private String channelName;
	/**
	 * Replaced in the constructor by the channel's own verify URL.
	 */
	private String verifyUrl = "https://payment.molthailand.com/web-test/index.php";
	private String merchantId;
	private String paramC;
	private String paramR;
	private String gameId;
	private String backUrl;
	public MolPaymentFragment(Activity activity,View view,Bundle savedInstanceState){
		super(activity,view,savedInstanceState);
		// Relies on the superclass constructor having already set channel.
		verifyUrl = channel.getVerifyUrl();
		merchantId = channel.getMerchantId();
		backUrl = channel.getBackUrl();
		// If params is not valid JSON, gameId, paramC and paramR stay null. Missing keys give
		// empty strings from optString.
		try {
			JSONObject json = new JSONObject(channel.getParams());
			
			gameId = json.optString("gameid");
			paramC = json.optString("c");
			paramR = json.optString("r");
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		DebugUtils.v(TAG,"oVerifyURL="+verifyUrl);
		DebugUtils.v(TAG,"oMechantId="+merchantId);
		DebugUtils.v(TAG,"oGameId="+gameId);
		DebugUtils.v(TAG,"oR="+paramR);
		DebugUtils.v(TAG,"oC="+paramC);
		DebugUtils.v(TAG,"oBackUrl="+backUrl);
		DebugUtils.v(TAG,"channelId="+channelName);
	}

	@Override
	protected void setupViews() {
		// The channel id must be numeric and one of 40 to 43. Any other number maps to null, and
		// the equals checks below then throw.
		channelName = CHANNEL_NAMES.get(Integer.parseInt(channel.getChannelId()));
		
		extraView.setVisibility(View.GONE);
		serialInput.setHint(ResUtils.getStringId(context, "com_prinevia_paysdk_channels_mol_serial_no"));
		pinInput.setHint(ResUtils.getStringId(context, "com_prinevia_paysdk_channels_mol_pin_no"));
		// Clears and hides the serial field, so these channels take a PIN only.
		if(channelName.equals("12call")||channelName.equals("truemoney")){
			serialInput.setText("");
			serialInput.setVisibility(View.GONE);
			pinInput.setVisibility(View.VISIBLE);
		}else if(channelName.equals("zest")||channelName.equals("molpoint")){
			serialInput.setVisibility(View.VISIBLE);
			pinInput.setVisibility(View.VISIBLE);
		}
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				submitPayment();
			}
		});
	}
	
	@Override
	protected boolean hasCustomForm(){
		return true;
	}
	
	@Override
	protected void showForm(){
		formView.setVisibility(View.VISIBLE);
		defaultView.setVisibility(View.GONE);
	}
	
	@Override
	protected void onPaymentError(PaymentErrorCode errorCode) {
		// Adds a toast on top of the base error handling.
		super.onPaymentError(errorCode);
		Toast.makeText(context, ResUtils.getStringId(context, "com_prinevia_paysdk_mimopay_error_code_tip"), 
				Toast.LENGTH_LONG).show();
	}
	
	private void submitPayment() {
		String serialNo = serialInput.getText().toString();
		String pinNo = pinInput.getText().toString();
		// An empty PIN shakes its field and stops the submit. zest and molpoint also require a
		// serial number.
		if(TextUtils.isEmpty(pinNo)){
			Animation shake = AnimationUtils.loadAnimation(context, ResUtils.getAnimId(context, "com_prinevia_paysdk_shake"));
			pinInput.startAnimation(shake);
			return ;
		}
		if((channelName.equals("zest")||channelName.equals("molpoint")) && TextUtils.isEmpty(serialNo)){
			Animation shake = AnimationUtils.loadAnimation(context, ResUtils.getAnimId(context, "com_prinevia_paysdk_shake"));
			serialInput.startAnimation(shake);
			return;
		}
		PaymentRequest request = new PaymentRequest(verifyUrl);
		request.setAppSecret(channel.getAppSecret());
		request.setMerchantId(merchantId);
		// paramR becomes the name of an extra query parameter and paramC becomes its value.
		request.setExtraParam(paramR, paramC);
		// The trace serial number serves as the merchant reference, which the request signature
		// also covers.
		request.setRefId(trace.getSerialNumber());
		request.setGameId(gameId);
		request.setCustomerId(order.getProductName());
		request.setChannel(channelName);
		if(channelName.equals("zest")||channelName.equals("molpoint")){
			request.setSerialNo(serialNo);
		}
		request.setPinNo(pinNo);
		request.setBackUrl(backUrl);
		new PaymentTask(context) {
			@Override
			protected void onPreRun(){
				super.onPreRun();
				showProgress();
			}
			@Override
			protected void onPostRun(PaymentResponse result) {
				super.onPostRun(result);
				DebugUtils.v(TAG,"onPostRun result=" + result);
				hideProgress();
				// The extra tracking text looks like "12call,resp:0".
				StringBuffer extra = new StringBuffer();
				extra.append(channelName+",");
				extra.append("resp:"+result.getReasonCode());
				
				TrackEvent e = new TrackEvent(104);
				e.put(TrackKey.ChannelType,channel.getChannelId());
				e.put(TrackKey.SerialNumber,trace.getSerialNumber());
				e.put(TrackKey.ExtraMsg,extra.toString());
				Analytics.getInstance().track(e);
				
				// Reason code 0 means success. PaymentResponse starts at 999, so a reply it could
				// not parse counts as an error.
				if (result.getReasonCode() == 0) {
					onPaymentSuccess(false);
				} else {
					onPaymentError(PaymentErrorCode.PAYMENT_FAILED);
				}
			}
			
			@Override
			protected void onFailedRun(PaymentException e) {
				super.onFailedRun(e);
				hideProgress();
				DebugUtils.v(TAG,"onFailedRun");
				onPaymentError(PaymentErrorCode.PAYMENT_FAILED);
			}
		}.execute(request);
	}
	
}
