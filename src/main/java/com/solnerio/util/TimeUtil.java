package com.solnerio.util;

public class TimeUtil {

    public static long now() {
        return System.currentTimeMillis();
    }
}
