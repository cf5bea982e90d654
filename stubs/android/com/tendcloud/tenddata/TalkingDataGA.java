// Stand-in for the TalkingData game analytics SDK: every event is recorded (name and values) in EVENTS.
package com.tendcloud.tenddata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TalkingDataGA {
    /** Recorded events: [call, values...], e.g. ["onEvent", "title", {key=value}]. */
    public static final List<List<Object>> EVENTS = new ArrayList<List<Object>>();

    static synchronized void record(Object... values) {
        EVENTS.add(Arrays.asList(values));
    }

    public static void onEvent(String eventId, Map<String, Object> values) {
        record("onEvent", eventId, new HashMap<String, Object>(values));
    }
}
