/*
 * Wall-clock time helpers in milliseconds; isCalledAfterInterval is true only when strictly more
 * than interval ms have passed since time.
 */
package com.solnerio.util;

public class T {

    public static long now() {
        return System.currentTimeMillis();
    }

    public static long diffNow(long time) {
        return now() - time;
    }

    public static boolean isCalledAfterInterval(long time, long interval) {
        return diffNow(time) > interval;
    }


}
