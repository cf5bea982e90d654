/*
 * Parses the JSON reply to a payment request. reasonCode starts at 999 and becomes 0 only on
 * success, in which case the detail fields are read too. Any other code leaves the details unset.
 */
package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentResponse {

	private int reasonCode = 999;
	private String amount = "0";
	private String serialNo;
	private String pinNo;
	private String mrefId;
	private String merchantId;
	private String orderId;
	private String channel;
	private String transDateTime;
	private String cusId;
	private String gameId;
	private String signature;
	private String cardNo;

	public PaymentResponse(String result) {
		parseResponse(result);
	}

	public int getReasonCode() {
		return reasonCode;
	}

	public void parseResponse(String result) {
		try {
			JSONObject json = new JSONObject(result);
			String reasonCodeStr = json.getString("reason_code");
			
			// A non-numeric reason_code keeps 999 and so reads as a failure. A missing reason_code
			// or invalid JSON throws before this line, which also leaves 999.
			reasonCode = 999;
			try{
				reasonCode = Integer.parseInt(reasonCodeStr);
			}catch(NumberFormatException nfe){
				nfe.printStackTrace();
			}
			
			// getString throws on any missing key and stops reading the remaining fields, but
			// reasonCode is already 0 by then.
			if(reasonCode==0){
				amount = json.getString("amount");
				serialNo = json.getString("serial_no");
				pinNo = json.getString("pin_no");
				mrefId = json.getString("mref_id");
				merchantId = json.getString("merchantid");
				orderId = json.getString("orderid");
				channel = json.getString("channel");
				transDateTime = json.getString("transdatetime");
				cusId = json.getString("cus_id");
				gameId = json.getString("gameid");
				signature = json.getString("signature");
				cardNo = json.getString("cardno");
			}
			
		} catch(JSONException ex) {
			ex.printStackTrace();
		}
	}
}
