package com.prinevia.sdk;

import android.app.PendingIntent;
import android.telephony.SmsManager;

/**
 * Sends the text messages of the SMS channels.
 */
public class SmsSender {

	public static void sendTextMessage(String number, String text, PendingIntent sentIntent,
			PendingIntent deliveryIntent) {
		SmsManager.getDefault().sendTextMessage(number, null, text, sentIntent, deliveryIntent);
	}
}
