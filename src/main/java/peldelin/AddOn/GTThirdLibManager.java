/*
 * Moves analytics and offer calls onto one static Handler. Each static method packs its arguments
 * into a Bundle and posts a message code from 6 to 18. handleMessage then dispatches to
 * TalkingData (missions, events, virtual currency, items) or to native callbacks. TDGAmap is a
 * shared scratch map that is cleared at the start of each message from 14 to 18. init also reads
 * the JPush registration ID.
 */
package peldelin.AddOn;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.tendcloud.tenddata.TDGAItem;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

@SuppressLint("NewApi")
public class GTThirdLibManager {
	/**
	 * Created when the class loads. The no-argument Handler constructor binds to the looper of the
	 * thread that loads the class.
	 */
	public static HandlerListener handlerListener = new HandlerListener();
	/**
	 * In this class, only handleMessage touches the map, so all its accesses happen on the
	 * Handler's thread.
	 */
	static Map<String, Object> TDGAmap = new HashMap<String, Object>();

	public void init(){
		setupRequest();
		setupAds();
		getJPushId();
	}
	
	
	public static class HandlerListener extends Handler {
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 6) {
			} else if (msg.what == 7) {
			} else if (msg.what == 8) {
			} else if (msg.what == 9) {
			} else if (msg.what == 10) {
			} else if (msg.what == 11) {
				// Message 11 passes the point count given to spendTapPoints straight to the native
				// success callback.
				int uPoint = msg.getData().getInt("uGetPoint");
				callTapSuccessFunction(uPoint);
			}
			else if (msg.what == 13) {
				callTapFailedFunction();
			}
			
			else if (msg.what == 14) {
				TDGAmap.clear();
				String scKey = msg.getData().getString("scKey");
				String scContent = msg.getData().getString("scContent");
				// The key chooses begin or complete. Any other key is ignored, and a null key
				// throws NullPointerException.
				if(scKey.equals("onBegin") ){
					Log.e("map test", "onBegin " + scContent);
					TDGAMission.onBegin(scContent);
				}
				else if (scKey.equals("onCompleted")){
					Log.e("map test", "onCompleted " + scContent);
					TDGAMission.onCompleted(scContent);
				}
			}
			else if (msg.what == 15) {
				TDGAmap.clear();
				String scAllContent = msg.getData().getString("scContent");
				// The text has the form "event#content" as built by sendTDGAEvent. StringTokenizer
				// skips empty tokens, so an empty event name turns the content into the event
				// title. For example, "#a$b" gives the event "a$b" with no parameters.
				if(scAllContent.contains("#")){
					StringTokenizer stEvent = new StringTokenizer(scAllContent, "#");
					String scEvent = stEvent.nextToken();
					// Empty content, as in "win#", yields one token, so scEventContent becomes "".
					String scEventContent = stEvent.hasMoreTokens() ? stEvent.nextToken() : "";
					if(scEventContent.contains("$")){
						StringTokenizer st = new StringTokenizer(scEventContent, "$");
						// read key/value pairs until no full pair is left
						while(st.countTokens() >= 2){
							String scKey = st.nextToken();
							String scContent = st.nextToken();
		
							 TDGAmap.put(scKey, scContent); 

						}
					}
					else if(scEventContent.length() > 0){
						// Content without '$' becomes a single key with an empty value. For
						// example, "boss" gives {boss=""}.
						TDGAmap.put(scEventContent, ""); 
					}
					Log.e("map test", "event title = " + scEvent);
					for(String key : TDGAmap.keySet()){
						Log.e("map test", "event key= "+ key +" and value= " + TDGAmap.get(key));

					}
					// The map is passed as it is and is cleared at the start of the next message
					// from 14 to 18.
					TalkingDataGA.onEvent(scEvent, TDGAmap);

				}
			}
			else if (msg.what == 16) {
				TDGAmap.clear();
			}
			else if (msg.what == 17) {
				TDGAmap.clear();
				int uValue = msg.getData().getInt("uValue");
				String scEvent =  msg.getData().getString("scContent");
				// Reports the reward amount and its reason text.
				TDGAVirtualCurrency.onReward(uValue, scEvent);
				Log.e("map test", "onReward");
			}
			else if (msg.what == 18) {
				TDGAmap.clear();
				String scEvent =  msg.getData().getString("scContent");
				int uNum =  msg.getData().getInt("uNum");
				int uValue = msg.getData().getInt("uValue");
				// Reports the item name, the count and the value.
				TDGAItem.onPurchase(scEvent, uNum, uValue);
				Log.e("map test", "onPurchase");
			}
		}
	}
	
	public static void showAdmob(){
		handlerListener.sendEmptyMessage(6);
	}
	public static void hideAdmob(){
		handlerListener.sendEmptyMessage(7);
	}
	public static void refreshAdmob(){
		handlerListener.sendEmptyMessage(8);
	}
	public static void showTapOffers(){
		handlerListener.sendEmptyMessage(9);
	}
	public static void getTapPoints(){
		handlerListener.sendEmptyMessage(10);
	}
	public static void spendTapPoints(int uPoint){
		Bundle bundle = new Bundle();
		// Stored under "uGetPoint", the key that message 11 reads.
		bundle.putInt("uGetPoint", uPoint);
		Message msg = new Message();
		msg.what = 11;
		msg.setData(bundle);
		handlerListener.sendMessage(msg);
	}
	
	public static void putTDGAContent(String scKey, String scContent){
		Bundle bundle = new Bundle();
		bundle.putString("scKey", scKey);
		bundle.putString("scContent", scContent);
		Message msg = new Message();
		msg.what = 14;
		msg.setData(bundle);
		handlerListener.sendMessage(msg);
	}
	
	public static void sendTDGAEvent(String scEvent, String scContent){
		Bundle bundle = new Bundle();
		// The '#' joins the two parts and is split again in message 15. Any '#' inside scContent
		// ends the content at that point.
		String scValue = scEvent + "#" + scContent;
		bundle.putString("scContent", scValue);
		Message msg = new Message();
		msg.what = 15;
		msg.setData(bundle);
		handlerListener.sendMessage(msg);
	}
	
	public static void clearTDGAEvent(){
		Bundle bundle = new Bundle();
		Message msg = new Message();
		msg.what = 16;
		msg.setData(bundle);
		handlerListener.sendMessage(msg);
	}
	
	public static void onTDGAReward(int uValue, String scContent){
		Bundle bundle = new Bundle();
		bundle.putInt("uValue", uValue);
		bundle.putString("scContent", scContent);
		Message msg = new Message();
		msg.what = 17;
		msg.setData(bundle);
		handlerListener.sendMessage(msg);
	}

	public static void onTDGAPurchase(int uValue, String scContent, int uNum){
		Bundle bundle = new Bundle();
		bundle.putInt("uValue", uValue);
		bundle.putString("scContent", scContent);
		bundle.putInt("uNum", uNum);
		Message msg = new Message();
		msg.what = 18;
		msg.setData(bundle);
		handlerListener.sendMessage(msg);
	}
	
	private void setupAds() {
	}

	private void setupRequest() {
	}

	public static String getJPushId() {
		// Uses GTActivity.context, so the activity context must be set first. init discards the
		// returned ID.
		String cRegistId = JPushInterface.getRegistrationID(GTActivity.context);
		Log.e("trace", "cRegistId = " + cRegistId);
		return cRegistId;
	}
	
	static native void callTapSuccessFunction(int uPoint);
	static native void callTapFailedFunction();
	
}
