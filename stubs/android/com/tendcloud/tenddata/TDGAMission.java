// Stand-in for the TalkingData game analytics SDK's missions (recorded in TalkingDataGA.EVENTS).
package com.tendcloud.tenddata;

public class TDGAMission {
    public static void onBegin(String missionId) {
        TalkingDataGA.record("onBegin", missionId);
    }

    public static void onCompleted(String missionId) {
        TalkingDataGA.record("onCompleted", missionId);
    }
}
