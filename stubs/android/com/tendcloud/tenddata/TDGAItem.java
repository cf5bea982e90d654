// Stand-in for the TalkingData game analytics SDK's item purchases (recorded in TalkingDataGA.EVENTS).
package com.tendcloud.tenddata;

public class TDGAItem {
    public static void onPurchase(String item, int itemNumber, double priceInVirtualCurrency) {
        TalkingDataGA.record("onPurchase", item, itemNumber, priceInVirtualCurrency);
    }
}
