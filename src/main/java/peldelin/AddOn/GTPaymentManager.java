/*
 * Sends purchase requests from static entry points through one Handler so they run on its thread.
 * buyItem with only an item posts message 0, which goes to the activity's own buyItem. buyItem
 * with an amount posts message 1, which runs pay and the PrineVia SDK. init must run first,
 * because it creates handlerListener and initialises the SDK. pay builds an order with a random
 * ID, a USD price and a timestamp, then reports the result to native callbacks.
 */
package peldelin.AddOn;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.prinevia.bean.Price;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentResultCallback;
import com.prinevia.paysdk.PaymentState;

import gts.lib.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

@SuppressLint("NewApi")
public class GTPaymentManager{
	/**
	 * Null until init runs, so calling either buyItem before then throws NullPointerException.
	 */
	public static HandlerListener handlerListener;
	/**
	 * Read when the object is constructed, so the instance must be created after
	 * GTActivity.thisActivity is set.
	 */
	GTActivity gtactivity = GTActivity.thisActivity;
	
	public void init(){
		handlerListener = new HandlerListener();
		PrineVia.init(gtactivity);
	}
	
	/**
	 * A non-static inner class, so it can reach this instance's gtactivity and pay.
	 */
	public class HandlerListener extends Handler {
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				String sContent = msg.getData().getString("sItem");
				gtactivity.buyItem(sContent);
			} else if (msg.what == 1) {
				String sContent = msg.getData().getString("sItem");
				int uMoney = msg.getData().getInt("uMoney");
				pay(sContent, uMoney);
			}
		}
	}
	
	/*********************************支付模块****************************************/
	public static void buyItem(String sItem){
		// Message 0 carries only the item name. The Handler passes it to the activity's own
		// buyItem.
		Bundle bundle = new Bundle();
		bundle.putString("sItem", sItem);
		Message msg = new Message();
		msg.what = 0;
		msg.setData(bundle);
		handlerListener.sendMessage(msg);
	}
	
	public static void buyItem(String sItem, int uMoney){
		Bundle bundle = new Bundle();
		bundle.putString("sItem", sItem);
		// uMoney is in cents, and pay divides it by 100.
		bundle.putInt("uMoney", uMoney);
		Message msg = new Message();
		msg.what = 1;
		msg.setData(bundle);
		handlerListener.sendMessage(msg);
	}
	
	public static boolean isIAPEnable(){
		// Depends on GTActivity.mHelper having been created.
		return GTActivity.mHelper.isSetupDone();
	}
	
	public void pay(String scProductName, int uMoney){
		// For example, 199 gives 1.99.
		double amount = uMoney / 100.0;
		// A UUID without hyphens is 32 hex characters. The same ID comes back in the success
		// content.
		final String orderId = UUID.randomUUID().toString().replaceAll("-", "");  
        //设置Order 
        Order order = new Order();  
        Price priceTmp = new Price();
        priceTmp.setProductName(scProductName); 
        priceTmp.setCountry("DEFAULT");  
        priceTmp.setCurrency("USD");  
        priceTmp.setAmount(amount);  
        order.addPrice(priceTmp);
        order.setOrderID(orderId);  
        // The user ID sent with the order is the MAC address reported by GTDeviceManager.
        order.setCpUserId(GTDeviceManager.getMacAddress());   
        order.setIsCpDeal(false);  
        order.setAppSecret(gtactivity.getResources().getString(R.string.cypaysdk_app_secret)); 
        
        // Locale.US keeps the digits in the time pattern independent of the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间       
        order.setCpOrderTime(sdf.format(curDate));
        PrineVia.getInstance().pay(gtactivity, order, new PaymentResultCallback() {  
            @Override  
            public void onPaymentSuccess(PaymentResult result) {  
                // A processing state only shows a toast, so the native side gets no callback for
                // it.
                if (result.getPaymentState() == PaymentState.STATUS_PROCESSING) {  
                    Toast.makeText(gtactivity, "Payment  STATUS_PROCESSING", Toast.LENGTH_LONG).show();  
                }  
                else {  
                    Toast.makeText(gtactivity, "Payment Success " + result.getOrder().getProductName(), Toast.LENGTH_LONG).show(); 
                    // Success content has the form orderId#productName.
                    String scContent = orderId + "#" + result.getOrder().getProductName();
                    callBillingSuccessFunction(scContent);
                }  
            }  
  
            @Override  
            public void onPaymentFailed(PaymentErrorCode errorCode) {  
                Toast.makeText(gtactivity, "Payment Failed :" + errorCode.toString(), Toast.LENGTH_LONG).show();  
                // Failure passes an empty string. The error code only appears in the toast.
                callBillingFailedFunction("");
            }  
        }); 
	}
	
	static native void callBillingSuccessFunction(String scContent);
	static native void callBillingFailedFunction(String scContent);
	
}
