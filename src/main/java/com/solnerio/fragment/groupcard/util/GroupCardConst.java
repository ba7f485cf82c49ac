/*
 * Fixed switches and timing values for the group card screen; the two update-list timings are
 * mutable statics, so any code can change them at runtime.
 */
package com.solnerio.fragment.groupcard.util;

public class GroupCardConst {
    public static final boolean CONFIG_ASK_SWIPE_ACTION_IN_FIRST_UX = true;
    public static final boolean USE_FLOATING_BUTTON = true;
    /**
     * impact on convert paged cursor to card list
     * maximum: ms
     */
    public static long UPDATE_LIST_DELAY_THRESHOLD = 200;

    /**
     * don't repeat update list cursor if already bind data on period (ms)
     */
    public static long UPDATE_LIST_AFTER_QUERY_PERIOD = 5000;

    public static final boolean ENABLE_COMPOSE_VOICE_MAIL = true;
    public final static int REFRESH_TIME_OUT = 45000;
}
