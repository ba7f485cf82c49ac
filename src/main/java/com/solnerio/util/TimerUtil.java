package com.solnerio.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Start times of timed operations by key (TimeEvent.toString()); safe to use from the service's
 * threads.
 */
public class TimerUtil {
    private static final ConcurrentHashMap<String, Long> sStartTimes = new ConcurrentHashMap<String, Long>();

    public static void recordStartTime(String key) {
        sStartTimes.put(key, T.now());
    }

    /**
     * Milliseconds since the start was recorded, or null when no start is recorded for the key.
     */
    public static Integer getDuration(String key) {
        Long startTime = sStartTimes.get(key);
        if (startTime == null) {
            return null;
        }
        return (int) T.diffNow(startTime);
    }

    public static void removeTimeEvent(String key) {
        sStartTimes.remove(key);
    }
}
