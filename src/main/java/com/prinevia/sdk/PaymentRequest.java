/*
 * Query parameters for the channel's verify URL, filled by MolPaymentFragment's setters.
 * getHttpParams lists them as name-value pairs and appends a signature last. PaymentTask calls
 * toUrl on the request, which is inherited from BaseRequest.
 */
package com.prinevia.sdk;

import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;
import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PaymentRequest extends BaseRequest {

	private static final String TAG = PaymentRequest.class.getName();
	private String baseUrl;
	private String merchantId;
	private String refId;
	private String gameId;
	private String customerId;
	private String channel;
	private String serialNo;
	private String pinNo;
	private String backUrl;
	private String appSecret;
	private String paramName;
	private String paramValue;
	
	public PaymentRequest(String baseUrl) {
		this.baseUrl = baseUrl;
	}
	
	@Override
	public String getBaseUrl(){
		return baseUrl;
	}
	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The extra pair set by setExtraParam goes first. If it was never set, both its name and
		// value are null.
		params.add(new BasicNameValuePair(paramName,paramValue));
		params.add(new BasicNameValuePair("merchantid",merchantId));
		params.add(new BasicNameValuePair("mref_id",refId));
		params.add(new BasicNameValuePair("gameid",gameId));
		params.add(new BasicNameValuePair("cus_id",customerId));
		params.add(new BasicNameValuePair("channel",channel));
		params.add(new BasicNameValuePair("language",Utils.getLanguage()));
		// serial_no is sent only when non-empty.
		if(!TextUtils.isEmpty(serialNo))
			params.add(new BasicNameValuePair("serial_no",serialNo));
		// The PIN goes out as cardno for the 12call channel and as pin_no for every other channel.
		// channel must be set, or equals throws.
		if(channel.equals("12call")){
			params.add(new BasicNameValuePair("cardno", pinNo));
		}else{
			params.add(new BasicNameValuePair("pin_no", pinNo));
		}
		
		params.add(new BasicNameValuePair("back_url", backUrl));
		// The signature is the MD5 of merchant id, reference id and app secret
		String message = merchantId+refId+appSecret;
		DebugUtils.v(TAG,"message=" + merchantId + refId);
		String signature = Utils.md5(message);
		params.add(new BasicNameValuePair("signature", signature));
		return params;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}


	public void setPinNo(String pinNo) {
		this.pinNo = pinNo;
	}


	public void setBackUrl(String backUrl) {
		this.backUrl = backUrl;
	}
	
	/**
	 * Name and value of one free-form parameter, which getHttpParams adds first.
	 */
	public void setExtraParam(String name,String value){
		this.paramName = name;
		this.paramValue = value;
	}
	
	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}
	
}
