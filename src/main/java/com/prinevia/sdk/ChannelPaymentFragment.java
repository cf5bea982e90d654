/*
 * Payment fragment that starts a pre-order as soon as it is created. Once the pre-order returns,
 * it opens the payment dialog for pay, mobile and direct-pay actions. When an outcome arrives,
 * finish confirms it with the server if a pre-order exists, then ends the host activity with the
 * confirmed result or falls back to the outcome passed in. resultDelivered records that finish has
 * run, and canFinishDirectly reads it.
 */
package com.prinevia.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.utils.Utils;

public class ChannelPaymentFragment extends BasePaymentFragment {

	private boolean resultDelivered = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		channel=(ChannelInfo) getArguments().getSerializable("channel");
		// Reset on every create so a recreated fragment does not start as already delivered.
		resultDelivered = false;
		requestPreOrder();
	}
	
	@Override
	protected void onPreOrderReady(){
		// Other action codes do nothing once the pre-order is ready.
		if (actionCode == PrineVia.ACTION_CODE_PAY || actionCode == PrineVia.ACTION_CODE_MOBILE || actionCode == PrineVia.ACTION_CODE_DIRECT_PAY) {
			Bundle b = new Bundle();
			b.putInt("action_code", actionCode);
			b.putSerializable("order", order);
			b.putSerializable("preorder", preOrderResponse);
			mainActivity.createPaymentDialog(b);
		} 
	}

	public void setChannel(ChannelInfo channel) {
		this.channel = channel;
	}
	
	/**
	 * The session in SessionStore takes priority, and the pre-order's session is used only when
	 * the store is empty. The sign is computed with the order's app secret after every field is
	 * set.
	 */
	public PayRequest buildPayRequest(ChannelInfo channel,PreOrderResponse preOrder) {
		PayRequest payRequest = new PayRequest();
		payRequest.setChannelCode(channel.getChannelCode());
		payRequest.setChannelName(channel.getChannelName());
		payRequest.setCountry(preOrder.getPrice().getCountry());
		payRequest.setCurrency(preOrder.getPrice().getCurrency());
		payRequest.setTradeNo(preOrder.getData().getTradeNo());
		payRequest.setAppId(Utils.getAppId(mainActivity));
		payRequest.setPayType(channel.getPayType());
		String session = SessionStore.getInstance(mainActivity).getSession();
		if(TextUtils.isEmpty(session)){
			payRequest.setSession(preOrder.getData().getSession());
		}else{
			payRequest.setSession(session);
		}
		payRequest.setProductName(order.getProductName());
		payRequest.setSign(payRequest.buildSign(order.getAppSecret()));
		return payRequest ;
		
	}

	public boolean canFinishDirectly() {
		// True for any action other than pay and mobile, once finish has run, or when the
		// pre-order needs no confirmation. For example, a pay action before finish whose pre-order
		// has needConfirm true returns false.
		return (actionCode != PrineVia.ACTION_CODE_PAY && actionCode != PrineVia.ACTION_CODE_MOBILE) || resultDelivered || (preOrderResponse != null && !preOrderResponse.getData().needConfirm());
	}

	public void finish(final Object result) {
		resultDelivered = true;
		// Without a pre-order there is no trade number to confirm, so the outcome is delivered at
		// once.
		if (preOrderResponse == null) {
			// A result of any other type is ignored and the activity is not finished.
			if (result instanceof PaymentResult) {
				mainActivity.finishWithResult((PaymentResult)result);
			} else if (result instanceof PaymentErrorCode) {
				mainActivity.finishWithError((PaymentErrorCode)result);
			}
			
		} else {
			
			ConfirmRequest request = new ConfirmRequest();
			String session = SessionStore.getInstance(mainActivity).getSession();
			if(TextUtils.isEmpty(session)){
				request.setSession(preOrderInfo.getSession());
			}else{
				request.setSession(session);
			}
			
			request.setTradeNo(preOrderResponse.getData().getTradeNo());
			new ConfirmTask(mainActivity) {
				@Override
				protected void onPreRun() {
					super.onPreRun();
					showLoading();
				}

				@Override
				protected void onPostRun(ConfirmResponse confirmResp) {
					super.onPostRun(confirmResp);
					dismissProgress();
					mainActivity.dismissPaymentDialog();
					// A confirmed server result replaces the outcome passed in. On a failed reply
					// or a task error, the original result or error code is delivered instead.
					if (confirmResp != null && confirmResp.isSuccess()) {
						mainActivity.finishWithResult(confirmResp.getResult());
						
					} else {
						if (result instanceof PaymentResult) {
							mainActivity.finishWithResult((PaymentResult)result);
						} else if (result instanceof PaymentErrorCode) {
							mainActivity.finishWithError((PaymentErrorCode)result);
						}
					}
				}

				@Override
				protected void onFailedRun(PaymentException e) {
					super.onFailedRun(e);
					dismissProgress();
					mainActivity.dismissPaymentDialog();
					if (result instanceof PaymentResult) {
						mainActivity.finishWithResult((PaymentResult)result);
					} else if (result instanceof PaymentErrorCode) {
						mainActivity.finishWithError((PaymentErrorCode)result);
					}
				}
			}.execute(request);
		}
	}
	
}
