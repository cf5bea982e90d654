// Stand-in for the TalkingData game analytics SDK's virtual currency (recorded in TalkingDataGA.EVENTS).
package com.tendcloud.tenddata;

public class TDGAVirtualCurrency {
    public static void onReward(double virtualCurrencyAmount, String reason) {
        TalkingDataGA.record("onReward", reason, virtualCurrencyAmount);
    }
}
